package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 甘肃国税 (www.gs12366.gov.cn), as CheckGSGSFPServiceImpl reads it: a captcha, then the query page
 * (a GET never read, then the POST of code, number and captcha) answers who bought the invoice.
 */
public class GsgsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/nettax/captcha.svl")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/nettax/public/query/fp/queryfplx.do")) {
			return Response.status(404);
		} else if (request.method.equals("GET")) {
			return Response.status(204);
		} else if (!Captcha.check(request, SESSION, request.param("captcha"))) {
			return Response.html("<html><body><div class=\"alert\">验证码输入错误</div></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("gsgs", request.param("fpdm"), request.param("fphm"));
		if (invoice == null) {
			return Response.html("<html><body><div class=\"alert\">未查询到您要的发票</div></body></html>");
		}
		return Response.html("<html><body><div class=\"panel-body\"><h4>发票代码" + invoice.get("fpdm") + "号码"
				+ invoice.get("fphm") + "的" + invoice.get("fpmc") + ",由纳税人识别号是:" + invoice.get("kjdwnsrsbh")
				+ ",纳税人名称是:" + invoice.get("kjdwmc") + "的纳税人领购</h4></div></body></html>");
	}
}
