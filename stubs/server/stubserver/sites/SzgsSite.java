package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 深圳市国税 (etax.szgs.gov.cn), as Check44031ServiceImpl reads it: a captcha, then the query
 * (seller's tax number, code, number) answers the seller, amount and invoice name in hidden inputs.
 */
public class SzgsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/Captcha.jpg")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/ptfp/fpzwcx/FpzwcxOne.do")) {
			return Response.status(404);
		} else if (!Captcha.check(request, SESSION, request.param("ptfpView.checkCode"))) {
			return Response.html("<html><body><font color=red>您输入的效验码有误，请重新输入！</font></body></html>");
		}
		Map<String, String> invoice = InvoiceStore.find("szgs", request.param("ptfpView.fpdm"), request.param("ptfpView.fphm"));
		if (invoice == null || !invoice.get("kjdwnsrsbh").equals(request.param("ptfpView.xhfsbh"))) {
			return Response.html("<html><body><font color=#0000FF>【提示信息】：发票代码" + request.param("ptfpView.fpdm") + "、号码"
					+ request.param("ptfpView.fphm") + "与销货方识别号" + request.param("ptfpView.xhfsbh")
					+ "不符，查无此发票</font><br><font color=#0000FF>【信息代码】：FP0101</font></body></html>");
		}
		return Response.html("<html><body><p>该发票为本局监制的计算机开具发票</p><form>" + hidden("xhfsbh", invoice.get("kjdwnsrsbh"))
				+ hidden("xhfmc", invoice.get("kjdwmc")) + hidden("kpje", invoice.get("kjje")) + hidden("fpmc", invoice.get("fpmc"))
				+ "</form></body></html>");
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"ptfpView." + name + "\" value=\"" + value + "\">";
	}
}
