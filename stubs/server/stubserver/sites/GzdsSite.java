package stubserver.sites;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 广州市地税 (www.gzds.gov.cn), as gd.gzds.Check44011ServiceImpl reads it: no captcha; the form has
 * ten slots of (invoice, invoiceSplit code, invoiceSplit number), and the first filled one is
 * answered with the invoice's name and issuer in the blue table, its details in the green one.
 */
public class GzdsSite implements Site {
	private static final String TABLE = "<table width=\"740\" border=\"0\" align=\"center\" cellpadding=\"2\" cellspacing=\"1\" bgcolor=\"#3399CC\">";
	private static final String DETAILS = "<table width=\"740\"  align=\"center\" cellpadding=\"2\" cellspacing=\"1\" bgcolor=\"#00BF3F\" border=\"1px\">";

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/webapp/invoice/searchInvoice.action")) {
			return Response.status(404);
		}
		// invoiceSplit repeats (code, number per slot): the request's parameter map keeps only the last
		List<String> split = new ArrayList<String>();
		for (String pair : new String(request.body, StandardCharsets.ISO_8859_1).split("&")) {
			if (pair.startsWith("invoiceSplit=")) {
				split.add(URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8));
			}
		}
		Map<String, String> invoice = split.size() < 2 ? null : InvoiceStore.find("gzds", split.get(0), split.get(1));
		if (invoice == null) {
			return Response.html("<html><body>" + TABLE + "<tr><td width=\"280\" align=\"center\" bgcolor=\"#FFECEC\" class=\"rebfont\">发票代码"
					+ (split.isEmpty() ? "" : split.get(0)) + "，号码" + (split.size() < 2 ? "" : split.get(1))
					+ "：系统无法正确查询该发票，请核对后重新输入</td></tr></table></body></html>");
		}
		return Response.html("<html><body>" + TABLE + "<tr><td width=\"200\" align=\"left\" bgcolor=\"#F2F8FB\">"
				+ invoice.get("fpmc") + "</td><td width=\"280\" align=\"center\" bgcolor=\"#F2F8FB\"><b>" + invoice.get("kjdwmc")
				+ "</b></td></tr></table>" + DETAILS + "<tr><td>发票代码</td><td>" + invoice.get("fpdm") + "</td><td>发票号码</td><td>"
				+ invoice.get("fphm") + "</td></tr><tr><td>开票金额</td><td>" + invoice.get("kjje") + "</td><td>开票日期</td><td>"
				+ invoice.get("kprq") + "</td></tr></table></body></html>");
	}
}
