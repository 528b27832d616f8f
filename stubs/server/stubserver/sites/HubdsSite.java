package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 湖北省地税 (221.232.128.57:8000), as CheckHUBDSFPServiceImpl reads it: a captcha, then a GET of
 * code, number and captcha (query2) answers a page with the invoice's name, its amount (written out
 * by ChangeMoneyToBig) and its user (用票人).
 */
public class HubdsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/webroot/generate")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/webroot/wlfp/FpcxAction.do") || !request.param("method").equals("query2")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("JMYZM"))) {
			return Response.html("<html><body><script>alert(\"验证码不正确\");history.back();</script></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("hubds", request.param("FPDM"), request.param("FPHM"));
		if (invoice == null) {
			return Response.html("<html><body><div class=\"msg\">没有查询到该发票信息</div></body></html>");
		}
		return Response.html("<html><body>\n<div style=\"font-size:30\">" + invoice.get("fpmc")
				+ "</div>\n<div>发票代码:" + invoice.get("fpdm") + "</div><div>发票号码:" + invoice.get("fphm")
				+ "</div>\n<div>开票金额:<script>ChangeMoneyToBig(" + invoice.get("kjje")
				+ ")</script></div>\n<div>用票人:" + invoice.get("kjdwmc") + "</div>\n</body></html>");
	}
}
