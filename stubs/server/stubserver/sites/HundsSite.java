package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 湖南省地税 (www.hnds.gov.cn), as CheckHUNANDSFPZWServiceImpl reads it: a captcha, then the check
 * of code, number, amount and captcha answers "error" for a wrong captcha, else a page naming the
 * seller (class fc3) when the invoice matches.
 */
public class HundsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/wssb/rand.action")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/wssb/invoiceVerify.action")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("rand"))) {
			return Response.html("error");
		}
		Map<String, String> invoice = InvoiceStore.find("hunds", request.param("invCode"), request.param("invNo"));
		if (invoice == null || !invoice.get("kjje").equals(request.param("invMoney"))) {
			return Response.html("<p class=\"fc2\">您查询的发票信息不匹配，请核实后再查</p>");
		}
		return Response.html("<table><tr><td>发票代码：</td><td>" + invoice.get("fpdm")
				+ "</td></tr><tr><td>开票单位：</td><td><span class=\"fc3\">" + invoice.get("kjdwmc")
				+ "</span></td></tr></table>");
	}
}
