package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 四川国税 (wsbs.sc-n-tax.gov.cn), as CheckSCGSFPServiceImpl reads it: a captcha, then code and
 * number; the page lists the invoice's name, buyer of the blank invoices, state and amount.
 */
public class SichuanGsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/vcode")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/sscx/fpcx.htm")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("vcode"))) {
			return Response.html("<html><body><p class=\"msg\">验证码错误，请重新输入</p></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("scgs", request.param("fpdm"), request.param("fphm"));
		if (invoice == null) {
			return Response.html("<html><body><p class=\"msg\">查询无此票</p></body></html>");
		}
		return Response.html("<html><body><table><tr><th>发票代码</th><td>" + invoice.get("fpdm") + "</td></tr>"
				+ "<tr><th>发票号码</th><td>" + invoice.get("fphm") + "</td></tr><tr><th>发票名称</th><td> "
				+ invoice.get("fpmc") + " </td></tr><tr><th>领购人</th><td> " + invoice.get("kjdwmc")
				+ " </td></tr><tr><th>发票状态</th><td> " + invoice.get("fpzt") + " </td></tr><tr><th>价税合计金额</th><td> "
				+ invoice.get("kjje") + " </td></tr></table></body></html>");
	}
}
