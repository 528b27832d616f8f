package stubserver.sites;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 河南国税 (bsfwt.12366.ha.cn), as InvoiceCheckServerHNGS reads it: a captcha, then the code, the
 * number and the seller's tax number; the reply lists the invoice's seller, kind and seller state
 * in rtn, empty when the site has no such invoice.
 */
public class HngsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/bsfwt/sscx/showPictureCode.do")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/bsfwt/sscx/getFpzwcxNew.do")) {
			return Response.status(404);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (!Captcha.check(request, SESSION, request.param("rcode"))) {
			reply.put("code", "1");
			reply.put("msg", "验证码无效，请重新输入");
			return Response.json(new Gson().toJson(reply));
		}
		Map<String, String> invoice = InvoiceStore.find("hngs", request.param("FPDM"), request.param("FPHM"));
		Map<String, String> rtn = new LinkedHashMap<String, String>();
		if (invoice != null && invoice.get("kjdwnsrsbh").equals(request.param("NSRSBH"))) {
			rtn.put("FPDM", invoice.get("fpdm"));
			rtn.put("FPHM", invoice.get("fphm"));
			rtn.put("NSRSBH", invoice.get("kjdwnsrsbh"));
			rtn.put("NSRMC", invoice.get("kjdwmc"));
			rtn.put("NSRZT_MC", invoice.get("kjdwzt"));
			rtn.put("FPZL_MC", invoice.get("fpmc"));
		}
		reply.put("code", "0");
		reply.put("msg", "查询成功");
		reply.put("data", Map.of("rtn", rtn.isEmpty() ? List.of() : List.of(rtn)));
		return Response.json(new Gson().toJson(reply));
	}
}
