package stubserver.sites;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 天津国税 (fpxxbd.tjsat.gov.cn, and 202.99.102.23 for the query page, which the services skip), as the
 * three InvoiceCheckServerTJGS_* read it: a captcha, then one query of code, number and captcha
 * whose invoiceType (TypeD collaborative, TypeE VAT ordinary, TypeF VAT special) decides what else
 * is compared: the seller's tax number and total (TypeD), or date, seller, amount, tax and total. A match
 * answers JSON with the times queried and the invoice's fields as named options.
 */
public class TianjinGsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private final Map<String, Integer> queries = new ConcurrentHashMap<String, Integer>();

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/index_Query.jsp")) {
			return Response.html("<html><body><p>发票查询</p></body></html>");
		} else if (request.path.equals("/fpxxbd/1437968825877.ht_jpeg")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/fpxxbd/jdfp.query")) {
			return Response.status(404);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		Map<String, String> invoice = InvoiceStore.find("tjgs", request.param("fpDm"), request.param("fpHm"));
		if (!Captcha.check(request, SESSION, request.param("vcode"))) {
			reply.put("message", "请输入正确的验证码");
		} else if (invoice == null || !invoice.get("invoiceType").equals(request.param("invoiceType"))) {
			reply.put("message", "您所查询的发票不存在，发票代码" + request.param("fpDm") + "，号码" + request.param("fpHm"));
		} else if (!invoice.get("kjdwnsrsbh").equals(request.param("nsrsbh")) || (request.param("invoiceType").equals("TypeD")
				? !HbgsSite.sameAmount(invoice.get("kjje"), request.param("kpje"))
				: !invoice.get("kprq").equals(request.param("kpRq")) || !invoice.get("kjdwmc").equals(request.param("nsrmc"))
						|| !HbgsSite.sameAmount(invoice.get("je"), request.param("je"))
						|| !HbgsSite.sameAmount(invoice.get("se"), request.param("se"))
						|| !HbgsSite.sameAmount(invoice.get("kjje"), request.param("kpje")))) {
			reply.put("message", "您所查询的发票信息与报税记录不一致");
		} else {
			reply.put("message", "您所查询的发票信息与报税记录一致");
			reply.put("queryCount", String.valueOf(queries.merge(invoice.get("fpdm") + invoice.get("fphm"), 1, Integer::sum)));
			reply.put("options", List.of(option("发票代码", invoice.get("fpdm")), option("发票号码", invoice.get("fphm")),
					option("销货方名称", invoice.get("kjdwmc")), option("销货方税号", invoice.get("kjdwnsrsbh")),
					option("价税合计", invoice.get("kjje"))));
		}
		return Response.json(new Gson().toJson(reply));
	}

	private static Map<String, String> option(String name, String value) {
		return Map.of("name", name, "inputValue", value);
	}
}
