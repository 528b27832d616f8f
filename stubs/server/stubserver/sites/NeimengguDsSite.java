package stubserver.sites;

import java.util.Map;

import stubserver.InvoiceStore;
import stubserver.Request;
import stubserver.Response;
import stubserver.Site;

/**
 * 内蒙古地税 (www.nmds.gov.cn:9999), as InvoiceCheckServerNMGDS reads it: code and number; the
 * result block says the invoice's name and whom it was sold to, followed by the page's footer.
 */
public class NeimengguDsSite implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		if (!request.path.equals("/q9527.jsp")) {
			return Response.status(404);
		}
		Map<String, String> invoice = InvoiceStore.find("nmgds", request.param("fpdm"), request.param("fphm"));
		String result = invoice == null ? "系统没有查询到发票代码为" + request.param("fpdm") + "、发票号码为"
				+ request.param("fphm") + "的发票信息" : "发票代码" + invoice.get("fpdm") + ",发票号码" + invoice.get("fphm")
				+ ",发票名称为:" + invoice.get("fpmc") + ",该发票已发售给" + invoice.get("kjdwmc") + "使用";
		return Response.html("<html><body><div id=\"resultDiv\">" + result + "</div>" + footer() + "</body></html>");
	}

	/** The page's footer, a short line after the result block. */
	static String footer() {
		return "<div class=\"footer\">版权所有</div>";
	}
}
