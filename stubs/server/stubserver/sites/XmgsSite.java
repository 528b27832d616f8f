package stubserver.sites;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 厦门国税 (222.76.203.36:7002), as CheckXiaMenZZSZYFPServiceImpl (method querySkp: VAT invoices by
 * code, number, seller's tax number, amount before tax and date) and CheckXiaMenCZCFPServiceImpl
 * (queryDep: taxi invoices by code and number) read it. Each starts with its index page (never
 * read: 204); a wrong captcha sends the user back to it with the notice URL-encoded.
 */
public class XmgsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private static final String QUERY = "/fpcx/jsp/fpzwcx/wlfp/fpzwcx/fpzwcx_index.do";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpcx/wlfp/fpzwcx/fpzwcx_index.do") && request.param("method").equals("getCheckcode")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/fpcx/jsp/fpzwcx/index.jsp")) {
			return Response.status(204);
		} else if (!request.path.equals(QUERY) || !request.param("method").matches("querySkp|queryDep")) {
			return Response.status(404);
		}
		String type = request.param("method").substring(5).toLowerCase();
		if (!Captcha.check(request, SESSION, request.param("checkcode_" + type))) {
			return Response.html("<html><script>location.href='/fpcx/jsp/fpzwcx/index.jsp?type=" + type + "&msg="
					+ URLEncoder.encode("验证码已过期！", StandardCharsets.UTF_8) + "';</script></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("xmgs-" + type, request.param("fpdm"), request.param("fphm"));
		if (invoice == null || type.equals("skp") && !(invoice.get("kjdwnsrsbh").equals(request.param("nsrbm"))
				&& XmdsSite.sameAmount(request.param("je"), invoice.get("kjje"))
				&& invoice.get("kprq").replace("-", "").equals(request.param("kprq").replace("-", "")))) {
			return Response.html("<html><body><p>未查询到相符发票信息，请核对后重新输入。</p></body></html>");
		}
		String rows = type.equals("skp")
				? row("开票方纳税人识别号", invoice.get("kjdwnsrsbh")) + row("开票金额(不含税)", invoice.get("kjje"))
						+ row("开票日期", invoice.get("kprq"))
				: "<tr><td class=\"td01\">购票单位名称：</td><td>" + invoice.get("kjdwmc")
						+ "</td></tr>\r\n<tr><td class=\"td01\">购票单位税号：</td><td>" + invoice.get("kjdwnsrsbh") + "</td></tr>\r\n";
		return Response.html("<html><body><p>有查询到相符发票信息</p><table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"0\">\r\n"
				+ "<tr><td class=\"td01\">查询结果</td></tr>\r\n" + row("发票代码", invoice.get("fpdm"))
				+ row("发票号码", invoice.get("fphm")) + rows + "</table></body></html>");
	}

	private static String row(String label, String value) {
		return "<tr><td class=\"td01\">" + label + "：" + value + "</td></tr>\r\n";
	}
}
