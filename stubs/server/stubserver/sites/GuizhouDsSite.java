package stubserver.sites;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 贵州地税 (222.85.130.151:6011), as CheckGZDSSGServiceImpl reads it: a captcha, then the
 * S_WLFPCY service whose parameters are JSON (fp_dm, fphm, kprq, je, rand, as Gson writes
 * QueryParams) answers JSON with the seller (kjxx) or a return code and message.
 */
public class GuizhouDsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/wlfpcy/wlfp/fpcy_gz/image.jsp")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/wlfpcy/WebServlet") || !request.param("service").equals("S_WLFPCY")) {
			return Response.status(404);
		}
		@SuppressWarnings("unchecked")
		Map<String, String> query = new Gson().fromJson(request.param("parameters"), Map.class);
		Map<String, String> invoice = InvoiceStore.find("gzds", query.get("fp_dm"), query.get("fphm"));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (!Captcha.check(request, SESSION, query.get("rand"))) {
			reply.put("rtnCode", "2005");
			reply.put("rtnMsg", "验证码错误");
		} else if (invoice == null || !invoice.get("kprq").equals(query.get("kprq"))
				|| !invoice.get("kjje").equals(query.get("je"))) {
			reply.put("rtnCode", "2001");
			reply.put("rtnMsg", "未查询到该发票，请核对发票代码、号码、开票日期和金额");
		} else {
			Map<String, String> seller = new LinkedHashMap<String, String>();
			seller.put("KPF_MC", invoice.get("kjdwmc"));
			seller.put("KPF_SBH", invoice.get("kjdwnsrsbh"));
			reply.put("rtnCode", "2000");
			reply.put("rtnMsg", "查询成功");
			reply.put("kjxx", seller);
		}
		return Response.json(new Gson().toJson(reply));
	}
}
