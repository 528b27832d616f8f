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
 * 山东地税, two sites over one invoice register. sscx.sdds.gov.cn, as CheckSDDSFPServiceImpl reads
 * it: a captcha, BillServlet.do (code, number, the password of codes whose 9th digit is 0, captcha)
 * answers codeerror, null, error or XS, and XS's detail page gives the seller and the invoice name
 * at fixed distances after their labels. www.12366.cn, as CheckSDDSFPLXCXServiceImpl reads it:
 * dataQuery.do (code and number in requestXml) answers a returnCode and a tid, rejoinQuery.do (the
 * tid) the seller and the invoice name.
 */
public class ShandongDsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	/** The invoice found, by the session of its BillServlet.do or by the tid dataQuery.do gave. */
	private final Map<String, Map<String, String>> found = new ConcurrentHashMap<String, Map<String, String>>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/sscx/VerifyCodeServlet")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/sscx/BillServlet.do")) {
			if (!Captcha.check(request, SESSION, request.param("vrifycode"))) {
				return Response.html("codeerror");
			}
			Map<String, String> invoice = InvoiceStore.find("sdds", request.param("fp_dm"), request.param("fp_hm"));
			if (invoice == null) {
				return Response.html("null");
			} else if (invoice.get("fpmm") != null && !invoice.get("fpmm").equals(request.param("fp_mm"))) {
				return Response.html("error");
			}
			found.put(request.cookie(SESSION), invoice);
			return Response.html("XS");
		} else if (request.path.equals("/sscx/web/opr_billinfoRS1.jsp") && request.cookie(SESSION) != null
				&& found.containsKey(request.cookie(SESSION))) {
			Map<String, String> invoice = found.remove(request.cookie(SESSION));
			return Response.html("<html><body><table>\n" + row("发票名称", 124, invoice.get("fpmc"))
					+ row("开具单位", 123, invoice.get("kjdwmc")) + row("纳税人识别号", 125, invoice.get("kjdwnsrsbh"))
					+ "</table></body></html>");
		} else if (request.path.equals("/etax/bizfront/dataQuery.do")) {
			String xml = request.param("requestXml");
			Map<String, String> invoice = InvoiceStore.find("sdds", tag(xml, "fpdm"), tag(xml, "fphm"));
			if (invoice == null) {
				return xml("<returnCode>0001</returnCode><returnMsg>未查询到该发票信息</returnMsg>");
			}
			String tid = UUID.randomUUID().toString().replace("-", "");
			found.put(tid, invoice);
			return xml("<returnCode>0000</returnCode><returnMsg>成功</returnMsg><tid>" + tid + "</tid>");
		} else if (request.path.equals("/etax/bizfront/rejoinQuery.do") && found.containsKey(request.param("tid"))) {
			Map<String, String> invoice = found.remove(request.param("tid"));
			return xml("<nsrsbh>" + invoice.get("kjdwnsrsbh") + "</nsrsbh><nsrmc>" + invoice.get("kjdwmc")
					+ "</nsrmc><fpmc>" + invoice.get("fpmc") + "</fpmc>");
		}
		return Response.status(404);
	}

	/** A row of the detail page whose value starts offset characters after the label's end. */
	private static String row(String label, int offset, String value) {
		return "<tr><td>" + label + "</td><td" + " ".repeat(offset - 9) + ">" + value + "</td></tr>\n";
	}

	private static String tag(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		return start < 0 || end < start ? "" : xml.substring(start + name.length() + 2, end);
	}

	private static Response xml(String content) {
		return Response.text("text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><taxML>" + content
				+ "</taxML>");
	}
}
