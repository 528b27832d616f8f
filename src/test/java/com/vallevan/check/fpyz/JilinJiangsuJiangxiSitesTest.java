/*
 * Drives the Jilin, Jiangsu and Jiangxi services with expect, creating a fresh service for each
 * call. The tests edit the field array in place between calls, so each later call depends on the
 * edits made before it. In a pairs array, index 1 holds the code and the odd indexes 3, 5 and 7
 * hold the following values. Each block covers the genuine invoice, usually a wrong captcha, and
 * one or two altered fields with the reCode or fpzt the site gives for them. The last test reads
 * the manual-check screen for a Jiangsu local invoice.
 */
package com.vallevan.check.fpyz;

import static org.junit.Assert.assertEquals;

import com.vallevan.check.fpyz.jl.InvoiceCheckServerJLDS;
import com.vallevan.check.fpyz.jl.InvoiceCheckServerJLGS;
import com.vallevan.check.fpyz.js.jsds.CheckJSDSFPServiceImpl;
import com.vallevan.check.fpyz.js.jsds.InvoiceCheckServiceJSDS;
import com.vallevan.check.fpyz.js.jsds.InvoiceCheckServiceJSDSNoDate;
import com.vallevan.check.fpyz.js.jsgs.CheckJSGSFPServiceImpl;
import com.vallevan.check.fpyz.js.jsgs.CheckNTGSFPServiceImpl;
import com.vallevan.check.fpyz.jx.jxds.InvoiceCheckServiceJXDSLXCX;
import com.vallevan.check.fpyz.jx.jxgs.InvoiceCheckServiceJXGS;

import java.util.Map;

import org.junit.Test;

/** Jilin, Jiangsu, Jiangxi: each service against its site in the stub server. */
public class JilinJiangsuJiangxiSitesTest extends SiteTest {


	@Test
	public void jilin() throws Exception {
		String[] jlds = f("preInvoiceCode", "222011530021", "preInvoceNum", "00385126", "preMoneySum", "846213",
				"preEntName", "长春一汽物流有限公司");
		// The current query count is read first so the next check can be expected to report
		// exactly one more, e.g. 4 then 5. This holds only if nothing else checks this invoice
		// between the two calls.
		String count = check(new InvoiceCheckServerJLDS(), true, jlds).getCxcs();
		expect(new InvoiceCheckServerJLDS(), true, jlds, "reCode", "0", "fpzt", "正常", "kjdwmc", "长春市南关区鑫源餐饮有限公司",
				"kjdwnsrsbh", "220102691234567", "kjje", "356.00", "cxcs", String.valueOf(Integer.parseInt(count) + 1));
		// Index 7 is preEntName's value; shortening the entered name is enough to make the Jilin
		// local check fail.
		jlds[7] = "长春一汽物流公司";
		expect(new InvoiceCheckServerJLDS(), true, jlds, "reCode", "error-no", "fpzt", "非正常");

		String[] jlgs = f("preInvoiceCode", "122011420050", "preInvoceNum", "01736842");
		expect(new InvoiceCheckServerJLGS(), true, jlgs, "reCode", "0", "fpzt", "正常", "kjdwmc", "吉林省恒泰商贸有限公司",
				"kjdwnsrsbh", "220104789012345");
		expect(new InvoiceCheckServerJLGS(), false, jlgs, "reCode", "error-codeerr");
		// Index 3 is the number, raised by one so the site no longer finds it.
		jlgs[3] = "01736843";
		expect(new InvoiceCheckServerJLGS(), true, jlgs, "reCode", "error-no", "fpzt", "非正常");
	}

	@Test
	public void jiangsuStateTax() throws Exception {
		String[] ntgs = f("preInvoiceCode", "132061420080", "preInvoceNum", "00529173");
		expect(new CheckNTGSFPServiceImpl(), true, ntgs, "reCode", "0", "fpzt", "正常", "kjdwmc", "南通通达五金有限公司",
				"kjdwnsrsbh", "320611768901234");
		ntgs[3] = "00529174";
		// Nantong answers a missing invoice with reCode 0, so the failure shows only in fpzt and
		// reMessage.
		expect(new CheckNTGSFPServiceImpl(), true, ntgs, "reCode", "0", "fpzt", "非正常", "reMessage", "查询无此票!");

		String[] jsgs = f("preInvoiceCode", "3200141130", "preInvoceNum", "04567812", "preEntTaxNum", "320507683215469");
		expect(new CheckJSGSFPServiceImpl(), true, jsgs, "reCode", "0", "fpzt", "正常", "kjdwmc", "苏州金鼎电子科技有限公司");
		// Index 5 is preEntTaxNum; a wrong final digit of the tax number alone gives error-no.
		jsgs[5] = "320507683215460";
		expect(new CheckJSGSFPServiceImpl(), true, jsgs, "reCode", "error-no", "fpzt", "非正常");
	}

	@Test
	public void jiangsuLocalTax() throws Exception {
		String[] jsds = f("preInvoiceCode", "232001530110", "preInvoceNum", "00842267", "preInvoiceDate", "2015-03-16",
				"preMoneySum", "580");
		expect(new InvoiceCheckServiceJSDS(), true, jsds, "reCode", "0", "fpzt", "正常", "kjdwmc", "江苏汇通物流有限公司",
				"kjdwnsrsbh", "320102744325681", "kjdwzt", "交通运输业", "kjje", "580.00");
		expect(new InvoiceCheckServiceJSDS(), false, jsds, "reCode", "error-codeerr");
		// Changing only the date gives error-hmrqjeerr. The next step also changes the number
		// while the date stays wrong and expects error-no, so the unknown number wins over the
		// wrong date.
		jsds[5] = "2015-03-17";
		expect(new InvoiceCheckServiceJSDS(), true, jsds, "reCode", "error-hmrqjeerr");
		jsds[3] = "00842268";
		expect(new InvoiceCheckServiceJSDS(), true, jsds, "reCode", "error-no");

		String[] noDate = f("preInvoiceCode", "232021430207", "preInvoceNum", "01258836", "preMoneySum", "1200");
		expect(new InvoiceCheckServiceJSDSNoDate(), true, noDate, "reCode", "0", "fpzt", "正常", "kjdwmc", "无锡市华美装饰工程有限公司");
		expect(new InvoiceCheckServiceJSDSNoDate(), false, noDate, "reCode", "error-codeerr");
		// Index 5 here is the amount, since this service takes no date. A wrong amount gives
		// error-hmrqjeerr, and a wrong code after that gives error-fpdmerr.
		noDate[5] = "1300";
		expect(new InvoiceCheckServiceJSDSNoDate(), true, noDate, "reCode", "error-hmrqjeerr");
		noDate[1] = "232021430208";
		expect(new InvoiceCheckServiceJSDSNoDate(), true, noDate, "reCode", "error-fpdmerr");

		// This service takes only the code and a 24-digit authCode that begins with that same
		// code.
		String[] barcode = f("preInvoiceCode", "232011430518", "authCode", "232011430518003671208362");
		expect(new CheckJSDSFPServiceImpl(), true, barcode, "reCode", "0", "fpzt", "正常", "kjdwmc", "南京秦淮饭店有限公司",
				"kjje", "268.00");
		barcode[3] = "232011430518003671208363";
		// A changed final digit of authCode still gives reCode 0, with the failure only in fpzt.
		expect(new CheckJSDSFPServiceImpl(), true, barcode, "reCode", "0", "fpzt", "非正常");
	}

	@Test
	public void jiangxi() throws Exception {
		String[] jxds = f("preInvoiceCode", "236011420163", "preInvoceNum", "00451897");
		expect(new InvoiceCheckServiceJXDSLXCX(), true, jxds, "reCode", "0", "fpzt", "正常", "kjdwmc", "南昌市洪城大市场恒发商行");
		// Jiangxi local tax puts a wrong captcha into reCode as the message 验证码有误, with 非正常 in bz
		// rather than fpzt.
		expect(new InvoiceCheckServiceJXDSLXCX(), false, jxds, "reCode", "验证码有误", "bz", "非正常");
		jxds[3] = "00451898";
		expect(new InvoiceCheckServiceJXDSLXCX(), true, jxds, "reCode", "error-no", "fpzt", "非正常");

		String[] jxgs = f("preInvoiceCode", "136011420087", "preInvoceNum", "02984531", "preEntTaxNum", "360103705612348");
		expect(new InvoiceCheckServiceJXGS(), true, jxgs, "reCode", "0", "fpzt", "正常", "kjdwmc", "江西赣鄱电气设备有限公司",
				"kjdwnsrsbh", "360103705612348", "bz", "已验旧");
		jxgs[3] = "02984532";
		expect(new InvoiceCheckServiceJXGS(), true, jxgs, "reCode", "error-no");
		// The number is restored first, so only the tax number at index 5 is wrong. That gives
		// error-other1 and a null fpzt, unlike an unknown number.
		jxgs[3] = "02984531";
		jxgs[5] = "360103705612349";
		expect(new InvoiceCheckServiceJXGS(), true, jxgs, "reCode", "error-other1", "fpzt", null);
	}

	@Test
	public void theManualCheckScreenShowsAJiangsuLocalTaxResult() throws Exception {
		// The screen gets the amount as 580.00 where the service test typed 580.
		Map<String, String> rows = checkOnScreen("232001530110", "preInvoceNum", "00842267", "preInvoiceDate",
				"2015-03-16", "preMoneySum", "580.00");
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("江苏汇通物流有限公司", rows.get("开票单位名称"));
		assertEquals("320102744325681", rows.get("开票单位纳税人识别号"));
		assertEquals("580.00", rows.get("开票金额"));
	}
}
