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
 * 海南国税 (221.176.87.246:9090), as CheckHaiNGSFPServiceImpl reads it: a captcha, the main page with
 * a token for the session, then the query of code, number, captcha, amount and token answers a
 * script holding the seller, its tax number, the amount and how often the invoice has been queried.
 */
public class HaingsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> queries = new ConcurrentHashMap<String, Integer>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpcy/netinv/search.do")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/fpcy/main.jsp")) {
			String token = UUID.randomUUID().toString().replace("-", "");
			if (request.cookie(SESSION) != null) {
				tokens.put(request.cookie(SESSION), token);
			}
			return Response.html("<html><body><form><input type=\"hidden\" name=\"token\" value=\"" + token
					+ "\"/></form></body></html>");
		} else if (!request.path.equals("/fpcy/netinv/callback.do")) {
			return Response.status(404);
		}
		String session = request.cookie(SESSION);
		if (!Captcha.check(request, SESSION, request.param("search_yzm"))
				|| !request.param("token").equals(tokens.remove(session))) {
			return Response.html("<html><script>alert('验证码错误或页面已过期，请重新输入！');</script></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("haings", request.param("search_fpdm"),
				request.param("search_fphm"));
		if (invoice == null || !invoice.get("kjje").equals(request.param("search_je"))) {
			return Response.html("<html><script>\n\tvar txt = '您所查询的发票无相关记录，疑似问题发票，欢迎举报。';\n</script></html>");
		}
		int count = queries.merge(invoice.get("fpdm") + invoice.get("fphm"), 1, Integer::sum);
		return Response.html("<html><script>\n\tvar kjfmc = '" + invoice.get("kjdwmc") + "';\n\tvar cxxh = '"
				+ invoice.get("kjdwnsrsbh") + "';\n\tvar cxcs = '" + count
				+ "';\n</script><input name=\"search_je\" type=\"hidden\" value='" + invoice.get("kjje") + "'/></html>");
	}
}
