package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 宁波地税 (taxapp.nbcs.gov.cn), as CheckNBDSService reads it: a captcha (the service never sends
 * what was typed, only randomStr, so it is not compared), then the query of code, number and
 * password answers the invoice's name, who bought it, when, and the office, in table2.
 */
public class NingboDsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/aWeb/invoiceJsp/image.jsp")) {
			return Captcha.issue(request, "JSESSIONID");
		} else if (!request.path.equals("/aWeb/invoiceJsp/invoiceSearch.jsp")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("nbds", request.param("fpdm"), request.param("fpxh"));
		if (invoice == null || !invoice.get("fpmm").equals(request.param("yjfpmm"))) {
			return Response.html("<html><body><p>系统中没有该发票的销售信息，请核对发票代码、号码和密码。</p></body></html>");
		}
		return Response.html("<html><body><table border=\"0\" width=\"789\" id=\"table2\"><tr><td>发票名称:</td><td class=\"blue\">"
				+ invoice.get("fpmc") + "</td></tr><tr><td>　购票单位（购票人）名称:</td><td class=\"blue\">" + invoice.get("kjdwmc")
				+ "</td></tr><tr><td>　购买日期:</td><td class=\"blue\">" + invoice.get("gmrq")
				+ "</td></tr><tr><td>　主管税务机关名称:</td><td class=\"blue\">" + invoice.get("swjg")
				+ "</td></tr></table><td width=\"16\" background=\"../images/bak7.jpg\"></td></body></html>");
	}
}
