package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 山东省国税 (218.57.142.38:6001), as CheckSDGSAfter201310FPServiceImpl reads it: a captcha, then
 * FplxcxAction.do (code, number, captcha, the receiving taxpayer's number and name) answers a
 * table whose second row holds the seller's number 100 characters after the row's start, then
 * the seller's name in the next plain td.
 */
public class ShandongGsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/zhcx/showradomcode.jsp")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/zhcx/FplxcxAction.do")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("yzm2"))) {
			return Response.html("<html><body><script>alert('您输入的验证码不正确！');</script></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("sdgs", request.param("fpdm2"), request.param("fphm2"));
		if (invoice == null || !invoice.get("gmfnsrsbh").equals(request.param("nsrsbh").trim())
				|| !invoice.get("gmfmc").equals(request.param("nsrmc").trim())) {
			return Response.html("<html><body><table><tr><td>没有查询到该纳税人受票的此份发票</td></tr></table></body></html>");
		}
		return Response.html("<html><body><table><tr><th>开具单位纳税人识别号</th><th>开具单位名称</th></tr><tr><td"
				+ " ".repeat(92) + ">" + invoice.get("kjdwnsrsbh") + "</td><td>" + invoice.get("kjdwmc")
				+ "</td></tr></table></body></html>");
	}
}
