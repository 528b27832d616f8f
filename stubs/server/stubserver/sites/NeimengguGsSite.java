package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 内蒙古国税 (www.nm-n-tax.gov.cn:8000), as InvoiceCheckServerNMGGS reads it: code, number and the
 * seller's tax number; the result block says whether the invoice went to that seller.
 */
public class NeimengguGsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/fpcx/nmgsfpcx/fpcy_jg_lscx.jsp")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("nmggs", request.param("fpdm_sg"), request.param("fphm_sg"));
		String result = invoice == null || !invoice.get("kjdwnsrsbh").equals(request.param("kjfsbh_sg"))
				? "此票流向不符，请向主管税务机关核实" : "此票流向相符：该发票由税务机关发售给" + invoice.get("kjdwmc") + "（"
						+ invoice.get("kjdwnsrsbh") + "）";
		return Response.html("<html><body><div id=\"resultDiv\">" + result + "</div>" + NeimengguDsSite.footer()
				+ "</body></html>");
	}
}
