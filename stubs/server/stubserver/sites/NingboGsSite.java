package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 宁波国税 (web1.nb-n-tax.gov.cn, https), as CheckNBGSService reads it: code and number in the
 * query string answer a row of the seller's tax number and name, the number and the invoice's name.
 */
public class NingboGsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/etax/jsp/wsbs/cx/fpcx/fpcxxz_lx.jsp")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("nbgs", request.param("fpdm"), request.param("fphm"));
		if (invoice == null) {
			return Response.html("<html><body><table><tr><td>查询无结果</td></tr></table></body></html>");
		}
		return Response.html("<html><body><table><tr><th>纳税人识别号</th><th>纳税人名称</th><th>发票号码</th><th>发票名称</th></tr>"
				+ "<tr><td width=\"15%\" align=\"center\">" + invoice.get("kjdwnsrsbh") + "</td><td width=\"45%\" align=\"center\">"
				+ invoice.get("kjdwmc") + "</td><td width=\"20%\" align=\"center\">" + invoice.get("fphm")
				+ "</td><td width=\"20%\" align=\"center\">" + invoice.get("fpmc") + "</td></tr></table></body></html>");
	}
}
