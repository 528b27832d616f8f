package stubserver.sites;

import java.math.BigDecimal;
import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 江苏地税 (www.jsds.gov.cn), as InvoiceCheckServiceJSDS, InvoiceCheckServiceJSDSNoDate and
 * CheckJSDSFPServiceImpl read it: a captcha, then one query form; cxfs=0 asks by code, number,
 * amount, date (checked when given) and captcha, cxfs=1 by the invoice's barcode (fptxm).
 */
public class JsdsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/kpgl/yzcodeServlet")) {
			return Captcha.issue(request, SESSION);
		} else if (!request.path.equals("/kpgl/rzxt/wss_wwall")) {
			return Response.status(404);
		} else if (request.param("cxfs").equals("1")) {
			for (Map<String, String> invoice : InvoiceStore.of("jsds")) {
				if (request.param("fptxm").equals(invoice.get("txm"))) {
					return result(invoice);
				}
			}
			return Response.html("<html><body><p>条形码数据未找到！</p></body></html>");
		} else if (!Captcha.check(request, SESSION, request.param("yzm"))) {
			return Response.html("<html><body><p>验证码错误，请重新输入！</p></body></html>");
		}
		boolean knownKind = false;
		for (Map<String, String> invoice : InvoiceStore.of("jsds")) {
			knownKind |= invoice.get("fpdm").equals(request.param("fpdm"));
		}
		Map<String, String> invoice = InvoiceStore.find("jsds", request.param("fpdm"), request.param("fphm"));
		if (!knownKind) {
			return Response.html("<html><body><p>不存在该发票种类，请至主管税务机关进一步核实发票真伪情况。</p></body></html>");
		} else if (invoice == null) {
			return Response.html("<html><body><p>输入发票信息不在目前提供查询的范围内,请至主管税务机关进一步核实发票真伪情况。</p></body></html>");
		} else if (!request.param("jine").matches("\\d+(\\.\\d+)?")
				|| new BigDecimal(request.param("jine")).compareTo(new BigDecimal(invoice.get("kjje"))) != 0
				|| !request.param("kprq").isEmpty() && !request.param("kprq").equals(invoice.get("kprq"))) {
			return Response.html("<html><body><p>您输入的开票信息与数据库记录开票信息不一致，请核实。</p></body></html>");
		}
		return result(invoice);
	}

	private static Response result(Map<String, String> invoice) {
		return Response.html("<html><body><input type=\"hidden\" name=\"status_txt\" value=\"1\"><table>"
				+ "<tr><td>开票方名称：</td><td  class=\"bluefont\" align=\"left\"><span id=\"kpfmc_txt\">"
				+ invoice.get("kjdwmc") + "</span></td></tr><tr><td>开票方识别号：</td><td  class=\"bluefont\">"
				+ "<span id=\"kpfsbm_txt\">" + invoice.get("kjdwnsrsbh") + "</span></td></tr>"
				+ "<tr><td>用票方名称：</td><td class=\"bluefont\">" + invoice.get("kjdwmc") + "</td></tr>"
				+ "<tr><td>行业分类：</td><td   class=\"bluefont\"  align=\"left\">" + invoice.get("hyfl") + "</td></tr>"
				+ "<tr><td>开具金额：</td><td class=\"bluefont\"><span id=\"kp_je_txt\">" + invoice.get("kjje")
				+ "</span></td></tr><tr><td>开票日期：</td><td class=\"bluefont\">" + invoice.get("kprq") + "</td></tr>"
				+ "<tr><td>发票状态：</td><td class=\"bluefont\"><span id=\"fpztmc_txt\">" + invoice.get("fpzt")
				+ "</span></td></tr></table></body></html>");
	}
}
