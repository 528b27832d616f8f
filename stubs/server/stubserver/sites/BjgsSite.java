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
 * 北京国税 (www.bjtax.gov.cn/ptfp), as InvoiceCheckServerBJGS reads it: the home page gives the
 * session (lastSession), the captcha image belongs to it, and turna.jsp answers an N-element XML
 * with the seller and the result text (CXJG): genuine with the count of queries, or fj假 with the
 * invoice's state (流失, 缴销, 作废) where the store gives one.
 */
public class BjgsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private final Map<String, Integer> queries = new ConcurrentHashMap<String, Integer>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/ptfp/fpindex.jsp")) {
			String session = request.cookie(SESSION) == null ? UUID.randomUUID().toString().replace("-", "")
					: request.cookie(SESSION);
			return Response.html("<html><body><form name=\"form1\"><input type=\"hidden\" name=\"lastSession\">"
					+ "</form><script>document.form1.lastSession.value='" + session + "';</script></body></html>")
					.cookie(SESSION, session);
		} else if (request.path.equals("/ptfp/getVFImage")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/ptfp/turna.jsp")) {
			return Response.status(404);
		}
		if (!request.param("lastSession").equals(request.cookie(SESSION))
				|| !Captcha.check(request, SESSION, request.param("valiNum"))) {
			return xml("<N D='YZM'>2</N>");
		}
		Map<String, String> invoice = InvoiceStore.find("bjgs", request.param("fpdm"), request.param("fphm"));
		if (invoice == null || !invoice.get("kjdwnsrsbh").equals(request.param("nsr"))
				|| !digits(invoice.get("kprq")).equals(digits(request.param("kpri")))
				|| !request.param("fpmm").isEmpty() && !request.param("fpmm").equals(invoice.get("fpmm"))) {
			return xml("<N D='CXJG'>fj假</N>");
		}
		String seller = "<N D='nsr1'>" + invoice.get("kjdwnsrsbh") + "</N><N D='DWMC'>" + invoice.get("kjdwmc") + "</N>";
		if (invoice.get("state") != null) {
			return xml(seller + "<N D='CXJG'>fj假(注:该发票已" + invoice.get("state") + ")</N>");
		}
		return xml(seller + "<N D='CXJG'>tz真:第" + queries.merge(invoice.get("fpdm") + invoice.get("fphm"), 1, Integer::sum)
				+ "次查询</N>");
	}

	private static String digits(String date) {
		return date.replaceAll("\\D", "");
	}

	private static Response xml(String nodes) {
		return Response.text("text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><R>" + nodes + "</R>");
	}
}
