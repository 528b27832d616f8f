package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 江苏国税 (218.4.190.21:7001), as CheckJSGSFPServiceImpl reads it: code (zgh), number and the
 * seller's tax number; the page says whom the tax office sold the invoice to.
 */
public class JsgsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/tax/fpzwcx.do")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("jsgs", request.param("zgh"), request.param("fphm"));
		if (invoice == null || !invoice.get("kjdwnsrsbh").equals(request.param("xhfnsrsbh"))) {
			return Response.html("<html><body><p>您录入的发票信息不正确，请核实后重新查询。</p></body></html>");
		}
		return Response.html("<html><body><p>您查询的发票与税务机关发售给" + invoice.get("kjdwmc")
				+ "企业的发票一致。</p></body></html>");
	}
}
