package stubserver.sites;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 河南地税 (wsdt.ha-l-tax.gov.cn), as InvoiceCheckServerHNDS_10220, _dewmm and _wjede read it: one
 * sword query (no captcha) whose attrs are the code, the number and, by the invoice's kind, its
 * password (mm) and amount (je); the reply's fpxx item carries the state, the seller and a message.
 */
public class HndsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/ajax.sword")) {
			return Response.status(404);
		}
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		@SuppressWarnings("unchecked")
		List<Map<String, String>> data = (List<Map<String, String>>) new Gson().fromJson(request.param("postData"),
				Map.class).get("data");
		for (Map<String, String> attr : data) {
			attrs.put(attr.get("name"), attr.get("value") == null ? "" : attr.get("value"));
		}
		String fpdm = attrs.remove("fpdm");
		String fphm = attrs.remove("fphm");
		Map<String, String> invoice = InvoiceStore.find("hnds", fpdm, fphm);
		for (Map.Entry<String, String> attr : attrs.entrySet()) {
			String stored = invoice == null ? null : invoice.get(attr.getKey());
			if (stored == null || !(attr.getKey().equals("je") ? HbgsSite.sameAmount(stored, attr.getValue())
					: stored.equals(attr.getValue()))) {
				invoice = null;
			}
		}
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		if (invoice == null) {
			item.put("fpzt", value("无此发票"));
			item.put("hzxx", value("未查询到发票代码为" + fpdm + "、号码为" + fphm + "的发票信息"));
		} else {
			item.put("fpzt", value(invoice.get("fpzt")));
			item.put("nsrxx", value(invoice.get("kjdwmc") + "(" + invoice.get("kjdwnsrsbh") + ")"));
			item.put("fpzlmc", value(invoice.get("fpmc")));
			if (invoice.get("je") != null) {
				item.put("zjje", value(invoice.get("je")));
			}
			item.put("hzxx", value("该发票由" + invoice.get("kjdwmc") + "开具，状态：" + invoice.get("fpzt")));
		}
		Map<String, Object> fpxx = new LinkedHashMap<String, Object>();
		fpxx.put("sword", "attr");
		fpxx.put("name", "fpxx");
		fpxx.put("data", item);
		return Response.json(new Gson().toJson(Map.of("data", List.of(fpxx))));
	}

	private static Map<String, String> value(String value) {
		return Map.of("value", value);
	}
}
