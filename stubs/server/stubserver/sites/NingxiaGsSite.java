package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 宁夏国税 (61.133.192.35:8006), as CheckNXGSZZSFPServiceImpl and CheckNXGSTYFPServiceImpl read it:
 * a captcha, then code, number and the query code (cxm, empty for VAT invoices, which have none); the
 * page shows the invoice in form1 with single-quoted values.
 */
public class NingxiaGsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/RandomCode")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/fpcx/cxxx_searchFpxx.action")) {
			return Response.status(404);
		} else if (request.param("yzm").isEmpty()) {
			return Response.html("<html><body><span class=\"err\">验证码必须填写</span></body></html>");
		} else if (!Captcha.check(request, SESSION, request.param("yzm"))) {
			return Response.html("<html><body><span class=\"err\">验证码输入有误</span></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("nxgs", request.param("fpdm"), request.param("fphm"));
		if (invoice == null || !invoice.getOrDefault("cxm", "").equals(request.param("cxm"))) {
			return Response.html("<html><body><span class=\"err\">此发票查询码不符,请核对发票内容再次查询或对此发票进行举报!</span></body></html>");
		}
		return Response.html("<html><body><form id=\"form1\" method=\"post\"><table>"
				+ "<tr><td>发票代码</td><td><input name=\"fpdm\" value='" + invoice.get("fpdm") + "' readonly></td></tr>"
				+ "<tr><td>发票号码</td><td><input name=\"fphm\" value='" + invoice.get("fphm") + "' readonly></td></tr>"
				+ "<tr><td>发票名称</td><td><input name=\"fpmc\" value='" + invoice.get("fpmc") + "' readonly></td></tr>"
				+ "<tr><td>售货单位识别号</td><td><input name=\"shdwsbh\" value='" + invoice.get("kjdwnsrsbh")
				+ "' readonly></td></tr><tr><td>售货单位名称</td><td><input name=\"shdwmc\" value='" + invoice.get("kjdwmc")
				+ "' readonly></td></tr></table></form></body></html>");
	}
}
