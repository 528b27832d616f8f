package com.vallevan.check.fpyz;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;
import com.vallevan.layout.fpyz.AppTest;
import com.vallevan.layout.fpyz.HttpRequestUtil;

import org.apache.http.client.HttpClient;

import stubserver.Captcha;

/** Checks through a service's own getVlidateCode/invoiceCheck against its site in the stub server. */
public abstract class SiteTest extends AppTest {

	/**
	 * Fetches the captcha as the check screen does, types it (or a wrong one), and checks the
	 * invoice given as ScanRecordInfo property/value pairs (e.g. "preInvoiceCode", "2110...").
	 */
	protected static ImageCheckResult check(InvoiceCheckServer service, boolean rightCaptcha, String... fields)
			throws Exception {
		HttpClient client = HttpRequestUtil.getHttpsClient();
		service.getVlidateCode(client);
		ScanRecordInfo info = new ScanRecordInfo();
		for (int i = 0; i < fields.length; i += 2) {
			ScanRecordInfo.class.getMethod("set" + Character.toUpperCase(fields[i].charAt(0)) + fields[i].substring(1),
					String.class).invoke(info, fields[i + 1]);
		}
		String captcha = Captcha.last() == null ? "" : Captcha.last();
		info.setCode(rightCaptcha ? captcha : new StringBuilder(captcha).reverse() + "9");
		return service.invoiceCheck(info, client);
	}
}
