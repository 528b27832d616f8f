package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 浙江国税 (www.zjtax.gov.cn), as CheckZJGSWLFPService, InvoiceCheckServiceZJGS_NO_WLFP and
 * InvoiceCheckServiceZJGS_KYFP read it: the query page (skipped), then one form whose ywlx
 * picks the kind and its fields: network invoices by check number, date and amount (*_wp), tax
 * control invoices by code, number, seller's tax number, date and amount (*_qp), passenger
 * transport by code, number and date (*_ky). One result page carries every kind's fields.
 */
public class ZhejiangGsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpcx/include2/wlfpcybd_lscx.jsp")) {
			return Response.html("<html><body><p>发票查询</p></body></html>");
		} else if (!request.path.equals("/fpcx/include2/fpcy_jg_lscx.jsp")) {
			return Response.status(404);
		}
		String kind = request.param("ywlx");
		for (Map<String, String> invoice : InvoiceStore.of("zjgs")) {
			if (invoice.get("ywlx").equals(kind) && (kind.equals("FPCX_WLFP")
					? invoice.get("zjlsh").equals(request.param("zjlsh")) && sameDate(invoice, request.param("rq_wp"))
							&& HbgsSite.sameAmount(invoice.get("kjje"), request.param("je_wp"))
					: kind.equals("FPCX_CZC") ? invoice.get("fpdm").equals(request.param("fpdm_ky"))
							&& invoice.get("fphm").equals(request.param("fphm_ky")) && sameDate(invoice, request.param("kprq_ky"))
					: invoice.get("fpdm").equals(request.param("fpdm")) && invoice.get("fphm").equals(request.param("fphm"))
							&& invoice.get("kjdwnsrsbh").equals(request.param("kjfsbh_qp"))
							&& sameDate(invoice, request.param("rq_qp")) && HbgsSite.sameAmount(invoice.get("kjje"), request.param("je_qp")))) {
				return page(invoice);
			}
		}
		return Response.html("<html><body><input id=\"returnCode\" value=\"01\"><p>无法查到相应的信息，请核对您输入的发票信息。</p></body></html>");
	}

	/** Whether a typed date (2015-06-30 or 20150630) is the invoice's. */
	private static boolean sameDate(Map<String, String> invoice, String typed) {
		return invoice.get("kprq").replace("-", "").equals(typed.replace("-", ""));
	}

	private static Response page(Map<String, String> invoice) {
		String black = "<td class=\"black_12\" align=\"right\"> ";
		return Response.html("<html><body><input id=\"returnCode\" value=\"00\">"
				+ "<form method=\"post\" name=\"form1\" action=\"fpcy_jg_lscx.jsp\"><table><tbody style=\"display: block\">"
				+ "<tr><td><input name=\"nsrsbh\" id=\"nsrsbh\" value=\"" + invoice.get("kjdwnsrsbh") + "\" type=\"hidden\">"
				+ "<input name=\"spfnsrmc\" id=\"spfnsrmc\" value=\"" + invoice.get("kjdwmc") + "\" type=\"hidden\">"
				+ " ".repeat(24) + "</td></tr>\n<tr><td align=\"right\" class=\"black_12\" scope=\"row\"> 发票种类： </td>"
				+ "<td width=\"40%\" class=\"black_12\" align=\"left\">" + invoice.get("fpmc") + "</td></tr>\n<tr>" + black
				+ "发票金额： </td><td class=\"black_12\" align=\"left\">" + invoice.get("kjje") + "</td></tr>\n<tr>" + black
				+ "领购发票方税号： </td><td align=\"left\" class=\"black_12\">" + invoice.get("kjdwnsrsbh") + "</td></tr>\n<tr>"
				+ black + "开具单位： </td><td align=\"left\">" + invoice.get("kjdwmc") + "<input name=\"nsrmc\" id=\"nsrmc\" value=\""
				+ invoice.get("kjdwmc") + "\" type=\"hidden\"></td></tr>\n<tr> " + black + "发票状态： </td> <td align=\"left\" class=\"black_12\">"
				+ invoice.get("fpzt") + "<input name=\"fpzt\" id=\"fpzt\" value=\"N\" type=\"hidden\"></td></tr>\n<tr>"
				+ "<td class=\"black_12\" align=\"right\"><input name=\"lxbz\" id=\"lxbz\" value=\"\" type=\"hidden\"></td></tr>"
				+ "</tbody></table></form></body></html>");
	}
}
