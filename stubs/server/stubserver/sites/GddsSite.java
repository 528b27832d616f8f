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
 * 广东地税 (www.gdltax.gov.cn), as gd.gdds.Check44011ServiceImpl reads it: yzm.do is a page whose
 * image is the captcha; the query (slot 0 of ten: code, number, amount) answers the invoice's
 * payee, state, amount and how many times it has been checked, in CDATA-wrapped XML.
 */
public class GddsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private static final String IMAGE = "/fpzx/jsp/fpzx/mhcx/yzmImage.do";
	/** Per invoice (code and number): how many times it has been checked here. */
	private final Map<String, Integer> checks = new ConcurrentHashMap<String, Integer>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpzx/jsp/fpzx/mhcx/yzm.do")) {
			return Response.html("<html><body><img src=\"" + IMAGE + "?r=" + UUID.randomUUID().toString().substring(0, 8)
					+ "\" width=\"60\" height=\"20\"></body></html>");
		} else if (request.path.equals(IMAGE)) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/fpzx/jsp/fpzx/mhcx/dzfpsjcx/cjdj_result.do")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("yzm"))) {
			return xml("<service><returnCode>1</returnCode><returnMsg>验证码错误，请重新输入</returnMsg></service>");
		}
		String fpdm = request.param("fpdm0"), fphm = request.param("fphm0");
		Map<String, String> invoice = InvoiceStore.find("gdds", fpdm, fphm);
		if (invoice == null || !XmdsSite.sameAmount(request.param("kpje0"), invoice.get("kjje"))) {
			return xml("<service><returnCode>0</returnCode><items><item><fpdm>" + fpdm + "</fpdm><fphm>" + fphm
					+ "</fphm><fpztMc>无此发票记录</fpztMc></item></items></service>");
		}
		int count = checks.merge(fpdm + fphm, 1, Integer::sum);
		// the service cuts the item up to "</service></items>", in that order
		return xml("<service><returnCode>0</returnCode><items><item><fpdm>" + fpdm + "</fpdm><fphm>" + fphm + "</fphm><skfMc><![CDATA["
				+ invoice.get("kjdwmc") + "]]></skfMc><skfZjhm><![CDATA[" + invoice.get("kjdwnsrsbh") + "]]></skfZjhm><cyCs>"
				+ count + "</cyCs><fpztMc>" + invoice.get("fpzt") + "</fpztMc><hjJe>" + invoice.get("kjje")
				+ "</hjJe></item></service></items>");
	}

	private static Response xml(String body) {
		return Response.text("text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
	}
}
