package stubserver.sites;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 青岛地税 (etax.qdds.gov.cn), as CheckSDQDDSFPServiceImpl reads it: a captcha, then goFpcx (code,
 * number, captcha) names the buyer of the invoice in "此发票应为…在…", and checkSkfpYbs (code,
 * number, date, amount) answers the amount in a hidden input when date and amount match, and how
 * often the invoice was queried.
 */
public class ShandongQingdaoDsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private final Map<String, Integer> queries = new ConcurrentHashMap<String, Integer>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpzw/image.jsp")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/fpzw/fpsk.sk.qdfpzwjb.QdfpzwjbCmd.cmd")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("sdqdds", request.param("fpdm"), request.param("fphm"));
		if (request.param("method").equals("goFpcx")) {
			if (!Captcha.check(request, SESSION, request.param("yzm"))) {
				return Response.html("<html><body><p>验证码错误，请重新输入</p></body></html>");
			}
			return Response.html(invoice == null ? "<html><body><p>您查询的发票不存在</p></body></html>"
					: "<html><body><p>此发票应为" + invoice.get("kjdwmc") + "在青岛市地方税务局领购的发票。</p></body></html>");
		} else if (request.param("method").equals("checkSkfpYbs") && invoice != null) {
			int count = queries.merge(invoice.get("fpdm") + invoice.get("fphm"), 1, Integer::sum);
			boolean match = invoice.get("kprq").replaceAll("\\D", "").equals(request.param("kprq").replaceAll("\\D", ""))
					&& request.param("kpje").matches("\\d+(\\.\\d+)?")
					&& new BigDecimal(invoice.get("kjje")).compareTo(new BigDecimal(request.param("kpje"))) == 0;
			return Response.html("<html><body><form>" + (match ? "<input type=\"hidden\" name=\"kpje\" value=\""
					+ invoice.get("kjje") + "\">" : "<p>开票日期或开票金额与系统记录不符</p>") + "</form><p>该发票已查询过" + count
					+ "次</p></body></html>");
		}
		return Response.html("<html><body><p>您查询的发票不存在</p></body></html>");
	}
}
