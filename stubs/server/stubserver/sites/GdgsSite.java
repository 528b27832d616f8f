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
 * 广东国税 (app.gd-n-tax.gov.cn), as GZGSCheck44011ServiceImpl and InvoiceCheckServiceGDGS_FPLXCX
 * read it: a captcha; query_y.do action cx takes code, number and captcha in bizXml and answers a
 * task id (tid), or refuses a blank number; action jgcx answers that task's result: the seller and the invoice's kind, or a
 * retMsg saying why not.
 */
public class GdgsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	/** Per task id: the result step jgcx answers. */
	private final Map<String, String> tasks = new ConcurrentHashMap<String, String>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/etax/gdgs/jsp/index/common/query/image_jm.jsp")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/etax/gdgs/mh/query_y.do")) {
			return Response.status(404);
		} else if (request.param("action").equals("cx")) {
			String biz = request.param("bizXml");
			if (tag(biz, "fphm").isEmpty()) {
				return xml("<returnCode>1001</returnCode><returnMsg>发票号码不能为空</returnMsg>");
			}
			String tid = UUID.randomUUID().toString().replace("-", "");
			tasks.put(tid, result(Captcha.check(request, SESSION, tag(biz, "yzm")),
					InvoiceStore.find("gdgs", tag(biz, "fpdm"), tag(biz, "fphm"))));
			return xml("<returnCode>0000</returnCode><returnMsg>受理成功</returnMsg><tid>" + tid + "</tid>");
		} else if (request.param("action").equals("jgcx")) {
			String result = tasks.remove(request.param("tid"));
			return xml(result == null ? "<result>01</result><retMsg>查询任务不存在或已过期</retMsg>" : result);
		}
		return Response.status(404);
	}

	private static String result(boolean captcha, Map<String, String> invoice) {
		if (!captcha) {
			return "<result>01</result><retMsg>验证码错误</retMsg>";
		} else if (invoice == null) {
			return "<result>01</result><retMsg>查无此发票，请核对发票代码和发票号码</retMsg>";
		}
		return "<result>00</result><fpxx><fpdm>" + invoice.get("fpdm") + "</fpdm><fphm>" + invoice.get("fphm")
				+ "</fphm><nsrsbh>" + invoice.get("kjdwnsrsbh") + "</nsrsbh><nsrmc>" + invoice.get("kjdwmc")
				+ "</nsrmc><fpzlmc>" + invoice.get("fpmc") + "</fpzlmc></fpxx>";
	}

	private static String tag(String xml, String name) {
		int from = xml.indexOf("<" + name + ">") + name.length() + 2;
		return from < name.length() + 2 ? "" : xml.substring(from, xml.indexOf("</" + name + ">", from));
	}

	private static Response xml(String body) {
		return Response.text("text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><taxML>" + body + "</taxML>");
	}
}
