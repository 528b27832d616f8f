package stubserver.sites;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 四川地税 (182.151.197.163:7002), as CheckSCDSFPServiceImpl reads it: a captcha, then code, number
 * and the invoice's password (yzm0); the cxjj line names whom the invoice was sold to and how many
 * times it has been queried.
 */
public class SichuanDsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	/** Queries of each invoice so far, by code and number. */
	private final Map<String, AtomicInteger> queries = new ConcurrentHashMap<String, AtomicInteger>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/FPCY_SCDS_WW/Captcha")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/FPCY_SCDS_WW/wwfpcy")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("imgcode"))) {
			return Response.html("<html><body><script>alert('您输入的图片验证码错误，请重新输入');</script></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("scds", request.param("fpdm0"), request.param("fphm0"));
		String text;
		if (invoice == null || !invoice.get("fpmm").equals(request.param("yzm0"))) {
			text = "您查询的发票代码" + request.param("fpdm0") + "、号码" + request.param("fphm0") + "的发票不存在<br>或密码不正确，请核实";
		} else {
			int times = queries.computeIfAbsent(invoice.get("fpdm") + invoice.get("fphm"), k -> new AtomicInteger())
					.incrementAndGet();
			text = "您查询的发票已由税务机关配售给" + invoice.get("kjdwmc") + "，请核实是否与开票单位一致。<br>\r\n您本次查询为此张发票的第"
					+ times + "次查询";
		}
		return Response.html("<html><body><div class=\"result\"><span id=\"cxjj\">" + text + "</span></div></body></html>");
	}
}
