package stubserver.sites;

import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 吉林地税 (202.111.165.221), as InvoiceCheckServerJLDS reads it: one GET with code, number,
 * password and the payer's name (GBK, percent-encoded); the page names the seller, the amount and
 * how many times the invoice has been queried from outside.
 */
public class JldsSite implements Site {
	/** Queries of each invoice so far, by code and number. */
	private final Map<String, AtomicInteger> queries = new ConcurrentHashMap<String, AtomicInteger>();

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/fpzwcx/fpqueryservlet")) {
			return Response.status(404);
		}
		String payer = "";
		for (String pair : request.query.split("&")) {
			if (pair.startsWith("FP_PAYER_NAME=")) {
				payer = URLDecoder.decode(pair.substring(14), "GBK");
			}
		}
		Map<String, String> invoice = InvoiceStore.find("jlds", request.param("FP_DCODE"), request.param("FP_CODE"));
		if (invoice == null || !invoice.get("fpmm").equals(request.param("FP_PASSWORD"))
				|| !invoice.get("fkfmc").equals(payer)) {
			return Response.html("<html><body><p>系统查无此票，请核实发票信息</p></body></html>");
		}
		int times = queries.computeIfAbsent(invoice.get("fpdm") + invoice.get("fphm"), k -> new AtomicInteger())
				.incrementAndGet();
		return Response.html("<html><body><table><tr><td>纳税人识别号：</td><td width=\"289\" align=\"left\""
				+ " bgcolor=\"#FFFCF0\" style=\"font-size:12px;color:#000;\">" + invoice.get("kjdwnsrsbh")
				+ "</td></tr><tr><td>纳税人名称：</td><td><div id=\"Layer23\">" + invoice.get("kjdwmc")
				+ "</div></td></tr><tr><td>开票金额：</td><td><script>toChineseCash('" + invoice.get("kjje")
				+ "')</script></td></tr></table><p>您查询的发票在外网中第" + times + "次被查询</p></body></html>");
	}
}
