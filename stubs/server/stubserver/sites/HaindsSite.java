package stubserver.sites;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 海南地税 (202.100.197.38:7009), as CheckHaiNDSFPXXServiceImpl reads it: no captcha; the query page
 * hands out a key (jmm) for the session, and WtdzServlet takes an XML request (number, code,
 * password, key) and answers the invoice's name, seller's tax number and buyer in FPMWMM0.
 */
public class HaindsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private final Map<String, String> keys = new ConcurrentHashMap<String, String>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/etax2006/jaxm/fpzwcx.jsp")) {
			String session = request.cookie(SESSION) == null ? UUID.randomUUID().toString() : request.cookie(SESSION);
			String key = UUID.randomUUID().toString().replace("-", "");
			keys.put(session, key);
			Response page = Response.html("<html><body><form><input type=\"hidden\" name=\"jmm\" value=\"" + key
					+ "\"></form></body></html>");
			return request.cookie(SESSION) == null ? page.cookie(SESSION, session) : page;
		} else if (request.path.equals("/etax2006/bsfwt/nsrxxcx/fpzwcx.jsp")) {
			return Response.status(204);
		} else if (!request.path.equals("/etax2006/WtdzServlet")) {
			return Response.status(404);
		}
		String data = request.param("data");
		String session = request.cookie(SESSION);
		if (session == null || !tag(data, "JMM").equals(keys.get(session))) {
			return Response.html("<ROOT><CODE>-1</CODE><MSG>页面已过期，请刷新后重新查询</MSG></ROOT>");
		}
		Map<String, String> invoice = InvoiceStore.find("hainds", tag(data, "FPDM"), tag(data, "FPHM"));
		if (invoice == null || !invoice.get("fpmm").equals(tag(data, "FPMM"))) {
			return Response.html("<ROOT><CODE>1</CODE><MSG>根据您提供的发票代码、号码、密码，税务机关信息系统查无此发票信息</MSG></ROOT>");
		}
		return Response.html("<ROOT><CODE>0</CODE><FPMWMM0>发票名称:" + invoice.get("fpmc") + ",纳税人识别号:"
				+ invoice.get("kjdwnsrsbh") + ",领购方:" + invoice.get("kjdwmc") + ",开具金额:" + invoice.get("kjje")
				+ ",</FPMWMM0></ROOT>");
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}
}
