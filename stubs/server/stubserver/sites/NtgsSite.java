package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 南通国税 (www.ntgs.gov.cn), as CheckNTGSFPServiceImpl reads it: a GET of the query page, whose body is
 * skipped, then a POST of code (f1) and number (f2); the GBK page names the company the invoice
 * was sold to, with its tax number in brackets.
 */
public class NtgsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/fpcx_z_2011.asp")) {
			return Response.status(404);
		} else if (request.method.equals("GET")) {
			return Response.html("<html><body><p>发票查询</p></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("ntgs", request.param("f1"), request.param("f2"));
		String text = invoice == null ? "我局未发售过此代码号码的发票，请核实。"
				: "该发票已于" + invoice.get("fsrq") + "发售给企业，购票单位及税号：" + invoice.get("kjdwmc") + "("
						+ invoice.get("kjdwnsrsbh") + ")";
		return new Response(200, "text/html; charset=GBK", ("<html><body><p>" + text + "</p></body></html>")
				.getBytes("GBK"));
	}
}
