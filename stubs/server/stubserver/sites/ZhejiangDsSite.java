package stubserver.sites;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 浙江地税 (www.zjds-etax.cn), as InvoiceCheckServiceZJDS reads it: one sword request (postData,
 * JSON) whose form CwFormID holds code, number and amount answers whether the invoice was found
 * (searchResult) and whether the amount matches (pd), with the site's words in CwFormID.
 */
public class ZhejiangDsSite implements Site {

	@Override
	@SuppressWarnings("unchecked")
	public Response handle(Request request) throws Exception {
		Map<String, Object> post = request.path.equals("/ajax.sword") ? new Gson().fromJson(request.param("postData"), Map.class) : null;
		if (post == null || !"sword?tid=WsxtXtzyfpcx100BLH_search".equals(post.get("tid"))) {
			return Response.status(404);
		}
		Map<String, Map<String, String>> form = (Map<String, Map<String, String>>) ((List<Map<String, Object>>) post.get("data")).get(0).get("data");
		Map<String, String> invoice = InvoiceStore.find("zjds", form.get("fpdm").get("value"), form.get("fphm").get("value"));
		if (invoice == null) {
			return Response.json(new Gson().toJson(Map.of("data", List.of(Map.of("name", "searchResult", "value", "0"),
					Map.of("name", "CwFormID", "data", Map.of("result", Map.of("value", "无此发票信息")))))));
		}
		boolean same = form.get("fpje").get("value") != null && HbgsSite.sameAmount(invoice.get("kjje"), form.get("fpje").get("value"));
		return Response.json(new Gson().toJson(Map.of("data", List.of(Map.of("name", "searchResult", "value", "1"),
				Map.of("name", "pd", "value", same ? "1" : "0"),
				Map.of("name", "CwFormID", "data", Map.of("pd", Map.of("value", same ? "一致" : "不一致")))))));
	}
}
