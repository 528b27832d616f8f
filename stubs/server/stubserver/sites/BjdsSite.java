package stubserver.sites;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 北京地税 (zwcx.tax861.gov.cn), as InvoiceCheckServerBJDS reads it: a captcha, then step 1
 * (code, number, password, captcha) answers the seller in hidden inputs with a token, and step 2
 * (the token) answers the invoice's name, amount, date and items.
 */
public class BjdsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	/** Per session: the token step 1 gave and the invoice it found. */
	private final Map<String, Object[]> steps = new ConcurrentHashMap<String, Object[]>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/image.jsp")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/fpcxjg.jsp")) {
			if (!Captcha.check(request, SESSION, request.param("rand"))) {
				return Response.html("<html><body><p>验证码填写错误</p></body></html>");
			}
			Map<String, String> invoice = InvoiceStore.find("bjds", request.param("fpdmnumber"),
					request.param("fphmnumber"));
			if (invoice == null || !invoice.get("fpmm").equals(request.param("fppassword"))) {
				return Response.html("<html><body><p>信息不符</p></body></html>");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			steps.put(request.cookie(SESSION), new Object[] { token, invoice });
			return Response.html("<html><body><form><input type=\"hidden\" name=\"kjdw\" value=\""
					+ invoice.get("kjdwmc") + "\"><input type=\"hidden\" name=\"nsrsh\"  value=\""
					+ invoice.get("kjdwnsrsbh") + "\"><input type=\"hidden\" name=\"inspur.tax.html.TOKEN\" value=\""
					+ token + "\"></form></body></html>");
		} else if (request.path.equals("/getFpmx.jsp")) {
			Object[] step = request.cookie(SESSION) == null ? null : steps.remove(request.cookie(SESSION));
			if (step == null || !step[0].equals(request.param("inspur.tax.html.TOKEN"))) {
				return Response.html("<html><body><p>验证码输入不正确</p></body></html>");
			}
			@SuppressWarnings("unchecked")
			Map<String, String> invoice = (Map<String, String>) step[1];
			String name = "<table><tr><td>发票名称</td><td style=\"color:black;\">" + invoice.get("fpmc") + "</td></tr>";
			if (invoice.get("items") == null) {
				return Response.html(name + "<tr><td>票面金额</td><td style=\"color:black;\">" + invoice.get("kjje")
						+ "</td></tr></table>");
			}
			StringBuilder rows = new StringBuilder();
			for (String item : invoice.get("items").split(";")) {
				rows.append("<tr><td>").append(item.replace(",", "</td><td>")).append("</td></tr>");
			}
			return Response.html(name + "<tr><td>开具金额</td><td style=\"color:black;\">" + invoice.get("kjje")
					+ "</td></tr></table><table><tr><td>开具时间</td><td style=\"color:black;\">"
					+ String.format("%31s%-20s", "", invoice.get("kprq"))
					+ "</td></tr></table><table id=\"flex1\" style=\"display:none\">" + rows + "</table>");
		}
		return Response.status(404);
	}
}
