package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 安徽国税 (ah.56fp.cn:7001 and 61.190.68.66:7001, one path per city), as CheckAHGSFPServiceImpl
 * reads it: code and number, plus the issued amount (kjje) for the cities whose form is "current";
 * the invoice's seller, amount and state in main_font05 cells.
 */
public class AhgsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.endsWith("/cxjb.do") || !request.param("method").equals("showCxJb")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("ahgs", request.param("fpdm"), request.param("fphm"));
		if (invoice == null || request.param("fpzl").equals("current")
				&& !invoice.get("kjje").equals(request.param("kjje"))) {
			return Response.html("<html><body><p>无此发票，请核对发票代码、号码和开具金额</p></body></html>");
		}
		String filler = "\">&nbsp;&nbsp;&nbsp;";
		return Response.html("<html><body><table class=\"main_font05\"><tr><td align=\"left" + filler
				+ invoice.get("kjdwnsrsbh") + "</td><td align=\"left" + filler + invoice.get("kjdwmc")
				+ "</td><td align=\"right\" class=\"main_font03" + filler + invoice.get("kjje")
				+ "</td><td class=\"main_font05\">" + invoice.get("fpzt") + "</td></tr></table></body></html>");
	}
}
