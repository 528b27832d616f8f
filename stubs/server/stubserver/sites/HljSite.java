package stubserver.sites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 黑龙江国税 (221.212.153.203), as InvoiceCheckServerHLJGS_FSK reads it: a captcha, then a batch
 * query whose grid (tabledata: rows of cells, code and number in cells 2 and 3) comes back with the
 * seller, the invoice's name, date and amount filled in.
 */
public class HljSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpcx/YbImage.do")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/fpcx/fpServletPlcx.do")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("se"))) {
			return Response.html("<script>alert('验证码填写错误，请重新填写！');</script>");
		}
		List<String> cells = new ArrayList<String>();
		for (Matcher m = Pattern.compile("<cell>(.*?)</cell>").matcher(request.param("tabledata")); m.find();) {
			cells.add(m.group(1));
		}
		Map<String, String> invoice = cells.size() < 3 ? null : InvoiceStore.find("hlj", cells.get(1), cells.get(2));
		String row = "<cell>1</cell><cell>" + (cells.size() < 3 ? "" : cells.get(1) + "</cell><cell>" + cells.get(2));
		if (invoice == null) {
			return Response.html("<rows><row id='1'>" + row + "</cell><cell>无此发票信息</cell></row></rows>");
		}
		return Response.html("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rows><row id='1'>" + row + "</cell><cell>"
				+ invoice.get("kjdwmc") + "</cell><cell>" + invoice.get("fpmc") + "</cell><cell>" + invoice.get("kprq")
				+ "</cell><cell>" + invoice.get("kjje") + "</cell></row></rows>");
	}
}
