package stubserver.sites;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 江西地税 (www.jxds.gov.cn), as InvoiceCheckServiceJXDSLXCX reads it: a captcha, then a query by
 * code and number answered in JSON (string values), the invoice as one table row in "results".
 */
public class JxdsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/wssw/jsp/includes/login_code.jsp")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/wssw/jsp/sscx/sscx_service.jsp") || !request.param("action").equals("queryFplx")) {
			return Response.status(404);
		}
		Map<String, String> json = new LinkedHashMap<String, String>();
		Map<String, String> invoice = InvoiceStore.find("jxds", request.param("fpdm"), request.param("fphm"));
		if (!Captcha.check(request, SESSION, request.param("login_code"))) {
			json.put("msg", "验证码错误");
		} else if (invoice == null) {
			json.put("length", "0");
			json.put("msg", "未查询到该发票信息");
		} else {
			json.put("length", "1");
			json.put("msg", "");
			String cell = "<td align=\"center\">";
			json.put("results", "<tr id=\"tr\" >" + cell + "1&nbsp;</td>" + cell + invoice.get("kjdwmc") + "&nbsp;</td>"
					+ cell + invoice.get("fpmc") + "&nbsp;</td>" + cell + invoice.get("fpzt") + "&nbsp;</td></tr>");
		}
		return Response.json(new GsonBuilder().disableHtmlEscaping().create().toJson(json));
	}
}
