package stubserver.sites;

import java.util.Map;

import com.google.gson.Gson;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 河北地税 (219.148.59.61:7008 机打发票, 121.28.0.35:7008 网络发票), as InvoiceCheckServerHBDS_JDFP
 * and _WLFP read it: a captcha, the query page (204: its reply is never read), then a DWR call
 * with the number, the captcha and the 查询码 (queryFpZwCxCxm) or 防伪码 (queryFpZwCxFwm).
 */
public class HbdsSite implements Site {
	private static final String SESSION = "JSESSIONID";
	private static final String DWR = "/fpxx/dwr/call/plaincall/FpZwDwr.queryFpZwCx";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpxx/ValidationServlet")) {
			return Captcha.issue(request, SESSION);
		} else if (request.path.equals("/fpxx/fpxxcx.jsp")) {
			return Response.status(204);
		} else if (!request.path.equals(DWR + "Cxm.dwr") && !request.path.equals(DWR + "Fwm.dwr")) {
			return Response.status(404);
		}
		boolean cxm = request.path.equals(DWR + "Cxm.dwr");
		String secret = cxm ? "fpcxm" : "fpfwm";
		@SuppressWarnings("unchecked")
		Map<String, String> query = new Gson().fromJson(request.param("c0-param0").replaceFirst("^String:", ""),
				Map.class);
		String value = "null";
		String vars = "";
		if (!Captcha.check(request, SESSION, query.get("yzm"))) {
			value = "\"验证码错误，请重新输入\"";
		} else {
			for (Map<String, String> invoice : InvoiceStore.of("hbds")) {
				if (invoice.get("fphm").equals(query.get(cxm ? "fphm" : "fphm_fwm_mxcx"))
						&& invoice.get(secret) != null && invoice.get(secret).equals(query.get(secret))) {
					value = "s0";
					vars = "var s0={};s0.dwmc=\"" + invoice.get("kjdwmc") + "\";s0.fpdm=\"" + invoice.get("fpdm")
							+ "\";s0.fphm=\"" + invoice.get("fphm") + "\";s0.fpmc=\"" + invoice.get("fpmc")
							+ "\";s0.je=\"" + invoice.get("kjje") + "\";s0.zfbz=\"" + invoice.get("zfbz") + "\";\r\n";
				}
			}
		}
		return Response.text("text/javascript; charset=UTF-8", "//#DWR-INSERT\r\n//#DWR-REPLY\r\n" + vars
				+ "dwr.engine._remoteHandleCallback('" + request.param("batchId") + "','" + request.param("c0-id")
				+ "'," + value + ");\r\n");
	}
}
