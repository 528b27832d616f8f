package stubserver.sites;

import java.util.Map;

import stubserver.Captcha;
import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 重庆地税 (www.cq-l-tax.gov.cn/fpcx), as CheckDEFPServiceImpl (定额, defpcxyw.do: code and number)
 * and CheckCQDSTYJDFPServiceImpl (通用机打, jdfpcxyw.do: also payer and amount) read it: one
 * captcha, then {"status","msg"} with the invoice's seller, name and amount in msg.
 */
public class CqdsSite implements Site {
	private static final String SESSION = "JSESSIONID";

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.equals("/fpcx/image.jsp")) {
			return Captcha.issue(request, SESSION);
		}
		boolean quota = request.path.equals("/fpcx/defpcxyw.do");
		if (!quota && !request.path.equals("/fpcx/jdfpcxyw.do")) {
			return Response.status(404);
		}
		if (!Captcha.check(request, SESSION, request.param("sjm"))) {
			return json("0", "随机码输入有误，请重新输入");
		}
		Map<String, String> invoice = InvoiceStore.find(quota ? "cqds-de" : "cqds-jd", request.param("fpdm"),
				request.param("fphm"));
		if (invoice == null) {
			return json("1", "没有找到对应发票，请核对发票代码和号码");
		} else if (quota) {
			return json("1", "开票单位：<font color='#ff0000'>" + invoice.get("kjdwmc") + "</font><br>发票类型："
					+ invoice.get("fpmc") + "<br>");
		} else if (!invoice.get("fkfmc").equals(request.param("fkfmc"))
				|| !invoice.get("kjje").equals(request.param("kpje"))) {
			return json("1", "您输入的付款方名称或开票金额与开具信息不符");
		}
		return json("1", "发票名称：" + invoice.get("fpmc") + "<br>纳税人名称：" + invoice.get("kjdwmc") + "<br>付款方名称："
				+ invoice.get("fkfmc") + "<br>金额：" + invoice.get("kjje") + "<font color='#ff0000'>元</font><br>");
	}

	/** Values go out as literal UTF-8 (the service looks for 不符 in the raw body). */
	private static Response json(String status, String msg) {
		return Response.json("{\"status\":\"" + status + "\",\"msg\":\"" + msg + "\"}");
	}
}
