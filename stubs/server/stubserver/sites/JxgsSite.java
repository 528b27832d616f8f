package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 江西国税 (www.jx-n-tax.gov.cn), as InvoiceCheckServiceJXGS reads it: up to ten invoices (tax
 * number, code, number) per query, the service fills the first; one result row per invoice, or a
 * line saying the invoice is unknown or not the tax number's.
 */
public class JxgsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/wssw/Controller") || !request.param("SID").equals("ptfpzwcx.zwcx.request")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("jxgs", request.param("fpdm1"), request.param("fphm1"));
		if (invoice == null) {
			return Response.html("<html><body><p>该发票信息不存在，请核实。</p></body></html>");
		} else if (!invoice.get("kjdwnsrsbh").equals(request.param("nsrsbh1"))) {
			return Response.html("<html><body><p>纳税人识别号" + request.param("nsrsbh1") + "与发票信息不符，请核实。</p></body></html>");
		}
		return Response.html("<html><body><table><tr><th>序号</th><th>纳税人识别号</th><th>纳税人名称</th><th>发票代码</th>"
				+ "<th>发票号码</th><th>发票名称</th><th>状态</th><th>开具日期</th><th>备注</th></tr><tr>"
				+ "<td align=\"center\">&nbsp;1</td><td align=\"center\">" + invoice.get("kjdwnsrsbh")
				+ "</td><td align=\"left\">" + invoice.get("kjdwmc") + "</td><td>" + invoice.get("fpdm") + "</td><td>"
				+ invoice.get("fphm") + "</td><td>" + invoice.get("fpmc") + "</td><td align=\"center\">"
				+ invoice.get("fpzt") + "</td><td>" + invoice.get("kprq") + "</td><td align=\"left\">"
				+ invoice.get("bz") + "</td></tr></table></body></html>");
	}
}
