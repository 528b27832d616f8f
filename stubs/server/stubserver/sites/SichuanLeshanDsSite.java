package stubserver.sites;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 四川乐山地税 (220.166.160.190:88), as CheckSC_LS_DSFPServiceImpl reads it: an ASP.NET form page
 * whose __VIEWSTATE and __EVENTVALIDATION come back with code, number and password; the answer says
 * 真票 or, for a wrong password, 假票.
 */
public class SichuanLeshanDsSite implements Site {
	/** The view states the form page has handed out. */
	private final Set<String> states = ConcurrentHashMap.newKeySet();

	@Override
	public Response handle(Request request) throws Exception {
		String page = "<html><body><form method=\"post\" action=\"Default.aspx\" id=\"form1\">";
		if (!request.path.equals("/") && !request.path.equals("/Default.aspx")) {
			return Response.status(404);
		} else if (request.path.equals("/") || !states.contains(request.param("__VIEWSTATE"))) {
			String state = UUID.randomUUID().toString().replace("-", "");
			states.add(state);
			return Response.html(page + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + state
					+ "\" /><input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\""
					+ state.substring(16) + "\" /><input name=\"edtInvCode\" /></form></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("scls", request.param("edtInvCode"), request.param("edtNumCode"));
		String text = invoice == null ? "没有找到该发票的信息，请核对后重新输入"
				: invoice.get("fpmm").equals(request.param("edtInvPass")) ? "您查询的发票是真票" : "您查询的发票是假票";
		return Response.html(page + "<span id=\"lblResult\">" + text + "</span></form></body></html>");
	}
}
