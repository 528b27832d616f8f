package stubserver.sites;

import java.math.BigDecimal;
import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 厦门地税 (www.xm-l-tax.gov.cn), as CheckXiaMenDSWLFPServiceImpl reads it: a captcha, the query
 * page (never read: 204), then the query (code, number, amount and captcha in the query string)
 * answers the issuer and the invoice's name after their labels.
 */
public class XmdsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/common/checkcode2.do")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/dwfw/fpyz/fp_yz_01.do")) {
			return Response.status(204);
		} else if (request.path.equals("/dwfw/fp_kjqkcx.do")) {
			if (!Captcha.check(request, SESSION, request.param("checkCode"))) {
				return Response.html("<html><body><script>alert('附加码输入错误，请重新输入！');</script></body></html>");
			}
			Map<String, String> invoice = InvoiceStore.find("xmds", request.param("fpdm"), request.param("fphm"));
			if (invoice == null || !sameAmount(request.param("je"), invoice.get("kjje"))) {
				return Response.html("<html><body><p>没有查询到发票代码" + request.param("fpdm") + "、号码"
						+ request.param("fphm") + "的开具信息</p></body></html>");
			}
			return Response.html("<html><body><div class=\"invoiceTitle\">" + invoice.get("fpmc")
					+ "</div><table><tr><td>开票方名称：<span>" + invoice.get("kjdwmc")
					+ "</span></td></tr><tr><td>开票方纳税人代码：<span>" + invoice.get("kjdwnsrsbh")
					+ "</span></td></tr><tr><td>开票日期：<span>" + invoice.get("kprq")
					+ "</span></td></tr><tr><td>开票金额：<span>" + invoice.get("kjje") + "</span></td></tr></table></body></html>");
		}
		return Response.status(404);
	}

	/** Whether a typed amount (¥ sign and trailing zeros allowed) is the stored one. */
	static boolean sameAmount(String typed, String stored) {
		try {
			return new BigDecimal(typed.replace("¥", "").trim()).compareTo(new BigDecimal(stored)) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
