package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 上海税务 (www.tax.sh.gov.cn): local-tax invoices over http (InvoiceCheckServerSHDS), state-tax
 * ones over https (InvoiceCheckServerSHGS), same pages: a captcha, a warm-up page never read (204),
 * then the query (code as invoiceNo, number, the tax number of the taxpayer who bought the
 * invoice, captcha) answers 查询成功 with "该发票…购票方为<buyer>。", or 查询失败 when another
 * taxpayer bought it.
 */
public class ShanghaiSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/servlet/GetshowimgSmall")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/wsbs/WSBSptFpCx_loginsNewl.jsp")) {
			return Response.status(204);
		} else if (!request.path.equals("/wsbs/wsbs27/WSBSfpcxCtrl-fpcxYzfpisZx.pfv")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("yzm"))) {
			return Response.html("<html><body><p>验证码错误，请重新输入！</p></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find(request.port == 443 ? "shgs" : "shds",
				request.param("invoiceNo"), request.param("fphm"));
		if (invoice == null) {
			return Response.html("<html><body><p>没有该发票的领购记录。</p></body></html>");
		} else if (!invoice.get("kjdwnsrsbh").equals(request.param("revenueRegisterId").trim())) {
			return Response.html("<html><body><p>查询失败</p><strong>该发票不是纳税人" + request.param("revenueRegisterId")
					+ "领购的。</strong></body></html>");
		}
		return Response.html("<html><body><p>查询成功</p><strong>该发票已由纳税人" + invoice.get("kjdwnsrsbh")
				+ "领购，购票方为" + invoice.get("kjdwmc") + "。</strong></body></html>");
	}
}
