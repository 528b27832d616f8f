package stubserver.sites;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 重庆国税 (218.70.65.72): on port 3002 the general invoices of CheckCQGSFPServiceImpl (code,
 * number, seller's name), on port 7002 the VAT special invoices of CheckCQGSZZSFPServiceImpl (a
 * token from main.jsp, then code, number, amount, seller's tax number and date).
 */
public class CqgsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	/** Tokens main.jsp gave and no query has used yet. */
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	@Override
	public Response handle(Request request) throws Exception {
		String path = request.port + request.path;
		if (path.equals("3002/fpcx/image.jsp") || path.equals("7002/cqfpcy/netinv/search.do")
				&& request.param("method").equals("randomImage")) {
			return Captcha.issue(request, SESSION);
		} else if (path.equals("3002/fpcx/aa")) {
			if (!Captcha.check(request, SESSION, request.param("sjm1"))) {
				return Response.html("<html><body><p>验证码错误，请重新输入</p></body></html>");
			}
			Map<String, String> invoice = InvoiceStore.find("cqgs", request.param("fpdm1"), request.param("fphm1"));
			if (invoice == null) {
				return Response.html("<html><body><p>查无此发票：" + request.param("fpdm1") + "/" + request.param("fphm1")
						+ "</p></body></html>");
			} else if (!invoice.get("kjdwmc").equals(request.param("nsrmc1"))) {
				return Response.html("<html><body><p>开票方名称不符</p></body></html>");
			}
			String cell = "</td><td align=\"left\">";
			return Response.html("<html><body><table><tr><td>发票名称" + cell + invoice.get("fpmc")
					+ "</td></tr><tr><td>纳税人识别号" + cell + invoice.get("kjdwnsrsbh") + "</td></tr><tr><td>纳税人名称"
					+ cell + invoice.get("kjdwmc") + "</td></tr></table></body></html>");
		} else if (path.equals("7002/cqfpcy/main.jsp")) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			return Response.html("<html><body><form><input type=\"hidden\" name=\"token\" value=\"" + token
					+ "\"/></form></body></html>");
		} else if (path.equals("7002/cqfpcy/netinv/callback.do")
				&& request.param("method").equals("preQueryInvoiceFact")) {
			if (!Captcha.check(request, SESSION, request.param("search_yzm"))) {
				return Response.html("<html><body><p>验证码不正确！</p></body></html>");
			}
			if (!tokens.remove(request.param("token"))) {
				return Response.html("<html><body><p>页面已过期，请重新查询。</p></body></html>");
			}
			Map<String, String> invoice = InvoiceStore.find("cqgs-zzs", request.param("search_fpdm"),
					request.param("search_fphm"));
			boolean match = invoice != null && invoice.get("je").equals(request.param("search_je"))
					&& invoice.get("kjdwnsrsbh").equals(request.param("search_kjfsbh"))
					&& invoice.get("kprq").replaceAll("\\D", "").equals(request.param("search_kprq").replaceAll("\\D", ""));
			return Response.html("<html><body><p>发票代码" + request.param("search_fpdm") + "、号码"
					+ request.param("search_fphm") + "：" + (match ? "与开票方采集信息相符。" : "与开票方采集信息不相符。")
					+ "</p></body></html>");
		}
		return Response.status(404);
	}
}
