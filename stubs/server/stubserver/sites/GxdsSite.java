package stubserver.sites;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 广西地税 (222.216.195.41:7366), as CheckGXDSFPServiceImpl reads it: a captcha, then the query of
 * code, number, query code (cxm) and captcha answers JSON: the seller, the amount and how often the
 * invoice has been queried, in a data object that error replies leave out.
 */
public class GxdsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private final Map<String, Integer> queries = new ConcurrentHashMap<String, Integer>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpzwcx/loginimage.jsp")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/fpzwcx/fpcx/fpcx!query.action")) {
			return Response.status(404);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		Map<String, String> data = new LinkedHashMap<String, String>();
		Map<String, String> invoice = InvoiceStore.find("gxds", request.param("fpdm"), request.param("fphm"));
		if (!Captcha.check(request, SESSION, request.param("yzm"))) {
			reply.put("result", "error_show");
			reply.put("msg", "验证码错误，请重新输入");
		} else if (invoice == null || !invoice.get("cxm").equals(request.param("cxm"))) {
			reply.put("result", "error");
			reply.put("msg", "您查询的发票不存在或查询码错误");
		} else {
			reply.put("result", "success");
			data.put("skdw", invoice.get("kjdwmc"));
			data.put("kpje", invoice.get("kjje"));
			data.put("cxcs", String.valueOf(queries.merge(invoice.get("fpdm") + invoice.get("fphm"), 1, Integer::sum)));
			reply.put("data", data);
		}
		return Response.json(new Gson().toJson(reply));
	}
}
