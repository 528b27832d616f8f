package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 辽宁地税 (fpcx.lnsds.gov.cn), as InvoiceCheckServerLNDS reads it: a captcha, then code and number
 * (the first of ten pairs); the page lists the invoice in a table row under a header row.
 */
public class LiaoningDsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.startsWith("/CheckNumImg/chkNum")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/FpzwcxServlet")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("checkNum"))) {
			return Response.html("<html><body><script>alert('您输入的验证码不正确！');</script></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("lnds", request.param("fpdm1"), request.param("fphm1"));
		if (invoice == null) {
			return Response.html("<html><body><p>您查询的发票信息与发票开具的实际信息不一致，请您核对录入信息是否正确。</p></body></html>");
		}
		return Response.html("<html><body><table bordercolor=\"#0099FF\" border=\"1\" width=\"91%\" cellspacing=\"0\""
				+ " cellpadding=\"0\" height=\"77\"  ><tr><td>发票代码</td><td>发票号码</td><td>开票单位</td><td>发票名称</td>"
				+ "<td>金额</td><td>开票日期</td><td>发票状态</td></tr><tr><td align=\"center\" width=\"110\">"
				+ invoice.get("fpdm") + "</td><td align=\"center\" width=\"90\">" + invoice.get("fphm")
				+ "</td><td align=\"center\" width=\"197\">" + invoice.get("kjdwmc") + "</td><td align=\"center\" width=\"221\">"
				+ invoice.get("fpmc") + "</td><td align=\"center\" width=\"67\">" + invoice.get("kjje")
				+ "</td><td align=\"center\" width=\"80\">" + invoice.get("kprq")
				+ "</td><td align=\"center\" width=\"72\" height=\"29\">" + invoice.get("fpzt")
				+ "</td></tr></table><font size=\"3\">可同时查询10张发票</font></body></html>");
	}
}
