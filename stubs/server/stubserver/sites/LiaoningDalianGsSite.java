package stubserver.sites;

import java.math.BigDecimal;
import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 大连国税 network invoices (59.46.214.46:7002), as InvoiceCheckServerLNGS_DLWLFP reads it: a
 * warm-up page opens the session, then the network invoice number, date and amount; the page
 * holds the seller in hidden inputs beside the invoice's kind, amount and state.
 */
public class LiaoningDalianGsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpcx/include2/wlfpcybd_lscx_wpcx.jsp")) {
			return Response.html("<html><body><p>网络发票查询</p></body></html>").cookie(SESSION, Long.toHexString(System.nanoTime()));
		} else if (!request.path.equals("/fpcx/include2/fpcy_jg_lscx_wpcx.jsp")) {
			return Response.status(404);
		} else if (request.cookie(SESSION) == null) {
			return Response.html("<html><body><p>异常44:会话已失效，请重新打开查询页面</p></body></html>");
		}
		String number = request.param("zjlsh"), date = request.param("rq_wp"), amount = request.param("je_wp");
		for (Map<String, String> invoice : InvoiceStore.of("dlwlfp")) {
			if (invoice.get("zjlsh").equals(number) && invoice.get("kprq").equals(date) && amount.matches("\\d+(\\.\\d+)?")
					&& new BigDecimal(amount).compareTo(new BigDecimal(invoice.get("kjje"))) == 0) {
				return Response.html("<html><body><form method=\"post\" name=\"form1\" action=\"fpcy_jg_lscx_wpcx.jsp\">"
						+ "<input name=\"nsrsbh\" id=\"nsrsbh\" value=\"" + invoice.get("kjdwnsrsbh") + "\" type=\"hidden\">"
						+ "<table><tr><td align=\"right\" class=\"black_12\" scope=\"row\"> 发票种类： </td>"
						+ "<td width=\"69%\" class=\"black_12\" align=\"left\">" + invoice.get("fpmc") + "</td></tr>"
						+ "<tr><td class=\"black_12\" align=\"right\"> 发票金额： </td><td class=\"black_12\" align=\"left\">"
						+ invoice.get("kjje") + "</td></tr><tr><td class=\"black_12\" align=\"right\"> 销货方： </td><td>"
						+ "<input name=\"nsrmc\" id=\"nsrmc\" value=\"" + invoice.get("kjdwmc") + "\" type=\"hidden\"></td></tr>\n"
						+ "<tr> <td class=\"black_12\" align=\"right\"> 发票状态： </td> <td align=\"left\" class=\"black_12\">\t"
						+ invoice.get("fpzt") + "\n<input name=\"fpzt\" id=\"fpzt\" value=\""
						+ (invoice.get("fpzt").equals("正常") ? "N" : "Z") + "\" type=\"hidden\"></td></tr>"
						+ "</table></form></body></html>");
			}
		}
		return Response.html("<html><body><table><tr><td>你录入的发票内容（网络发票号：" + number + "，开票日期：" + date + "，金额："
				+ amount + "）无法查到相应的信息，请确认录入信息是否准确</td></tr></table></body></html>");
	}
}
