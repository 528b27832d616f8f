package stubserver.sites;

import java.math.BigDecimal;
import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 山西国税 (202.99.207.241:7005), as InvoiceCheckServerSHXGS_JDPTFP reads it: a captcha, then
 * fpzwQuerySubmit.do (code, number, captcha, seller's tax number, amount as a double) answers in
 * div resultDiv a tabl2 table of label/value rows in a fixed order ending with an empty row.
 */
public class ShanxiGsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpcx/servlet/GenerateImageServlet")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/fpcx/fpzwQuerySubmit.do")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("code"))) {
			return page("<p>验证码输入不正确</p>");
		}
		Map<String, String> invoice = InvoiceStore.find("shxgs", request.param("fpdm"), request.param("fphm"));
		if (invoice == null || !invoice.get("kjdwnsrsbh").equals(request.param("xfsbh").trim())
				|| !request.param("kpje").matches("\\d+(\\.\\d+)?(E\\d+)?")
				|| new BigDecimal(invoice.get("kjje")).compareTo(new BigDecimal(request.param("kpje"))) != 0) {
			return page("<p>此发票为假票或非法开具发票，请向当地主管税务机关进一步核实发票真伪！</p>");
		}
		StringBuilder rows = new StringBuilder();
		String[] labels = { "发票代码", "发票号码", "开票日期", "销货方识别号", "销货方名称", "发票金额", "" };
		String[] keys = { "fpdm", "fphm", "kprq", "kjdwnsrsbh", "kjdwmc", "kjje", null };
		for (int i = 0; i < labels.length; i++) {
			rows.append("<tr><td width=\"20%\" style=\"background:#eee;\">&nbsp;").append(labels[i])
					.append("</td><td width=\"30%\" style=\"text-align:left;\">")
					.append(keys[i] == null ? "&nbsp;" : invoice.get(keys[i])).append("</td></tr>");
		}
		return page("<p>此发票信息真实</p><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"tabl2\">" + rows
				+ "</table>");
	}

	/** The result page: content in div resultDiv, followed by a short footer. */
	private static Response page(String content) {
		return Response.html("<html><body><div id=\"resultDiv\">" + content + "</div><div class=\"footer\">版权所有</div>"
				+ "</body></html>");
	}
}
