package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 安徽地税 (one nsfw3w_svr host per city), as CheckAHDSFPServiceImpl reads it: code (content0),
 * number (content1) and amount (content2) give the seller's name or "不存在".
 */
public class AhdsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.endsWith("/nsfw3w_svr")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("ahds", request.param("content0"), request.param("content1"));
		if (invoice == null || !invoice.get("kjje").equals(request.param("content2"))) {
			return Response.html("<html><body><table><tr><td>您查询的发票号码不存在</td></tr></table></body></html>");
		}
		return Response.html("<html><body><table><tr><td>您查询的发票号码存在，开票单位名称：" + invoice.get("kjdwmc")
				+ "</td></tr></table></body></html>");
	}
}
