package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 山西地税 (218.26.133.58:85), as InvoiceCheckServerSHXDS_PTFP reads it: a captcha, then
 * CheckInvoiceServlet (code and number joined in fphm, checkcode) answers an empty page for a
 * wrong captcha, else the invoice's kind and buyer in th/td rows and the buyer's number in a
 * link's payerid.
 */
public class ShanxiDsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/Sehup/invseek/CheckCode")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/Sehup/invseek/CheckInvoiceServlet")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("checkcode"))) {
			return Response.html("");
		}
		for (Map<String, String> invoice : InvoiceStore.of("shxds")) {
			if ((invoice.get("fpdm") + invoice.get("fphm")).equals(request.param("fphm"))) {
				return Response.html("<html><body><table><tr><th>发票代码：</th><td>" + invoice.get("fpdm")
						+ "</td></tr><tr><th>发票号码：</th><td>" + invoice.get("fphm") + "</td></tr><tr><th>发票种类：</th><td>"
						+ invoice.get("fpmc") + "</td></tr><tr><th>领购单位：</th><td>" + invoice.get("kjdwmc")
						+ "</td></tr></table><a href='payer.jsp?fpdm=" + invoice.get("fpdm") + "&payerid="
						+ invoice.get("kjdwnsrsbh") + "'>领购单位信息</a></body></html>");
			}
		}
		return Response.html("<html><body><p>您所查询的发票信息与系统中不相符!</p></body></html>");
	}
}
