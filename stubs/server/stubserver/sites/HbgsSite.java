package stubserver.sites;

import java.math.BigDecimal;
import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 河北国税 (dzfp.he-n-tax.gov.cn), as InvoiceCheckServerHBGS_ZZS, _JDPTFP and _SGPTFP read it: a
 * captcha, then one query form whose fplb names the kind (3 增值税, 1 机打, 2 手工); the result page
 * lists the invoice in a table, or, for a handwritten one, in a numbered list.
 */
public class HbgsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/JPEGServlet")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/dzfpFpywQuery.do")) {
			return Response.status(404);
		}
		if (!Captcha.check(request, SESSION, request.param("yzm"))) {
			return page("<script>alert('您输入的验证码不正确,请重新输入');</script>");
		}
		String kind = request.param("fplb");
		Map<String, String> invoice = InvoiceStore.find("hbgs", request.param("fpdm"), request.param("fphm"));
		if (invoice == null || !invoice.get("fplb").equals(kind) || !invoice.get("sbm").equals(request.param("sbm"))
				|| !invoice.get("kjdwnsrsbh").equals(request.param("kpfsh"))
				|| !kind.equals("2") && !sameAmount(invoice.get("kjje"), request.param("fpje"))) {
			return page("<span class=\"erro_font\">查验结果:查验失败，您输入的发票信息与开具信息不符。</span>");
		}
		String head = "<span class=\"erro_font\">查验结果:查验成功。</span>\r\n";
		if (kind.equals("2")) {
			return page(head + "<ul><li>一、发票代码：" + invoice.get("fpdm") + "</li><li>二、发票号码："
					+ invoice.get("fphm") + "</li><li>三、开票方名称：[" + invoice.get("kjdwmc")
					+ "]</li></ul>\r\n<span class=\"hint\">注意事项：本结果仅供参考。</span>");
		}
		return page(head + "<div class=\"list_detail\" id=\"submenu11\" style=\"display: none\">\r\n<table>\r\n"
				+ row("发票代码：", "<td>", invoice.get("fpdm")) + row("发票号码：", "<td>", invoice.get("fphm"))
				+ row("开票日期：", "<td>", invoice.get("kprq"))
				+ row("开票金额：", "<td class=\"cha\">", invoice.get("kjje"))
				+ row("开票方名称：", "<td>", invoice.get("kjdwmc"))
				+ row("开票方税号：", "<td class=\"cha\">", invoice.get("kjdwnsrsbh"))
				+ row("发票状态：", "<td>", invoice.get("fpzt"))
				+ "<tr><th colspan=\"6\">注意事项：</th></tr></table></div>");
	}

	static boolean sameAmount(String stored, String typed) {
		return typed.matches("\\d+(\\.\\d+)?") && new BigDecimal(stored).compareTo(new BigDecimal(typed)) == 0;
	}

	private static String row(String label, String cell, String value) {
		return "<tr><th>" + label + "</th>" + cell + value + "</td></tr>\r\n";
	}

	private static Response page(String body) {
		return Response.html("<html><body>\r\n" + body + "\r\n</body></html>");
	}
}
