package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 广西国税 (www.gxgs.gov.cn:9600), as CheckGXGSFPServiceImpl reads it: a captcha, an empty POST to
 * the query page (never read), then the query of code, number, seller's tax number, amount, date
 * and captcha answers a page whose STYLE4 block says whether the invoice was duly reported.
 */
public class GxgsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpcxweb/randomImage")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/fpcxweb/fpcxGxsj.action")) {
			return Response.status(204);
		} else if (!request.path.equals("/fpcxweb/fpcx.action")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("yzm"))) {
			return Response.html("<html><body><script>alert('验证码输入有误，请重新输入！');</script></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("gxgs", request.param("fpdm"), request.param("fphm"));
		String text = "您查询的发票信息与税务机关登记的信息不符";
		if (invoice != null && invoice.get("kjdwnsrsbh").equals(request.param("nsrsbh"))
				&& invoice.get("kjje").equals(request.param("fpje")) && invoice.get("kprq").equals(request.param("kprq"))) {
			text = "纳税人" + invoice.get("kjdwmc") + "开具的发票（代码" + invoice.get("fpdm") + "，号码" + invoice.get("fphm")
					+ "）已正常报检";
		}
		return Response.html("<html><body><table><tr><td>\n\t<div class=\"STYLE4\">" + text
				+ "</div>\n</td></tr></table></body></html>");
	}
}
