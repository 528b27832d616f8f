package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 吉林国税 (222.161.58.86:8601), as InvoiceCheckServerJLGS reads it: a captcha, a warm-up page
 * never read, then the check, whose page the service cuts in windows of 94 and 82 characters from
 * the labels 纳税人识别号： and 纳税人名称：, deleting tags; padding with '<' fills each window.
 */
public class JlgsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/FPLX/new/image.jsp")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/FPLX/new/index.jsp")) {
			return Response.status(204);
		} else if (request.path.equals("/FPLX/new/fpwscx_jg_new1.jsp")) {
			if (!Captcha.check(request, SESSION, request.param("input1"))) {
				return Response.html("<html><body><script>alert('您输入的验证码不正确！');</script></body></html>");
			}
			Map<String, String> invoice = InvoiceStore.find("jlgs", request.param("fp_dm"), request.param("fp_hm"));
			if (invoice == null) {
				return Response.html("<html><body><p>无该发票相关信息</p></body></html>");
			}
			return Response.html("<html><body><table><tr><td><span>" + window("纳税人识别号：</span></td><td width=\"289\""
					+ " align=\"left\" bgcolor=\"#FFFCF0\">" + invoice.get("kjdwnsrsbh") + "</td></tr>", 94)
					+ "<tr><td><span>" + window("纳税人名称：</span></td><td align=\"left\" bgcolor=\"#FFFCF0\">"
					+ invoice.get("kjdwmc") + "</td></tr>", 82) + "</table></body></html>");
		}
		return Response.status(404);
	}

	private static String window(String text, int length) {
		return text + "<".repeat(Math.max(0, length - text.length()));
	}
}
