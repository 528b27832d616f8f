package stubserver.sites;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 湖北省国税 (swcx.hb-n-tax.gov.cn:8002), as CheckHUBGSFPServiceImpl reads it: a captcha; the query
 * form carries an ssid for the session; the post (code, number, captcha, ssid) sends the browser to
 * the result page (the seller of the invoice found) or back to the form, which then tells of a
 * wrong captcha, or alerts that the invoice does not exist.
 */
public class HubgsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private static final String FRONT = "/hbgs/invoice/front/";
	private static final String BACK = "<script>window.location.href='invoice_query.jsp';</script>";
	/** Per session: its ssid, then the invoice found or the captcha error of its last post. */
	private final Map<String, Object[]> sessions = new ConcurrentHashMap<String, Object[]>();

	@Override
	public Response handle(Request request) throws Exception {
		String session = request.cookie(SESSION);
		Object[] state = session == null ? null : sessions.get(session);
		if (request.path.equals("/hbgs/VerifyCodeServlet")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals(FRONT + "invoice_query.jsp")) {
			String ssid = UUID.randomUUID().toString().replace("-", "");
			Response page = Response.html("<html><body><form action=\"invoice_opr.jsp\" method=\"post\">"
					+ (state != null && state[1] == Boolean.FALSE ? "<font color=\"red\">验证码错误</font>" : "")
					+ "<input type=\"hidden\" name=\"ssid\" value=\"" + ssid + "\"></form></body></html>");
			if (session == null) {
				session = UUID.randomUUID().toString().replace("-", "");
				page.cookie(SESSION, session);
			}
			sessions.put(session, new Object[] { ssid, null });
			return page;
		} else if (request.path.equals(FRONT + "invoice_opr.jsp")) {
			if (state == null || !state[0].equals(request.param("ssid"))) {
				return Response.html(BACK);
			} else if (!Captcha.check(request, SESSION, request.param("verify_code"))) {
				state[1] = Boolean.FALSE;
				return Response.html(BACK);
			}
			state[1] = InvoiceStore.find("hubgs", request.param("fp_code"), request.param("fp_number"));
			return Response.html(state[1] == null ? "<script>alert('您查询的发票号码不存在。');history.back();</script>"
					: "<script>window.location.href='invoice_query_exist.jsp';</script>");
		} else if (request.path.equals(FRONT + "invoice_query_exist.jsp") && state != null && state[1] instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, String> invoice = (Map<String, String>) state[1];
			return Response.html("<html><body><table>\n\t<tr><td>发票代码</td><td align=\"left\">" + invoice.get("fpdm")
					+ "</td></tr>\n\t<tr><td>发票号码</td><td align=\"left\">" + invoice.get("fphm")
					+ "</td></tr>\n\t<tr><td>纳税人名称</td><td align=\"left\">" + invoice.get("kjdwmc")
					+ "</td></tr>\n</table></body></html>");
		}
		return Response.status(404);
	}
}
