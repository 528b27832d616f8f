/*
 * Exercises the Hebei and Henan services through assertChecks, which runs three checks per
 * service. It checks the genuine invoice, then a copy whose last field has its final character
 * changed, then a wrong captcha where the service sends one, asserting result getters named in an
 * expected string. Each test passes several services of one tax bureau, each with its own field
 * set, captcha flag and not-matching outcome. The last test drives the manual-check screen for a
 * Hebei VAT invoice.
 */
package com.vallevan.check.fpyz;

import static org.junit.Assert.assertEquals;

import com.vallevan.check.fpyz.hb.*;
import com.vallevan.check.fpyz.hn.*;
import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;

import java.util.Map;

import org.junit.Test;

/** The Hebei and Henan services against their sites in the stub server, and one on the check screen. */
public class HebeiHenanSitesTest extends SiteTest {

	/**
	 * A genuine invoice gives reCode 0 and the expected "getter=value" fields; with its last field
	 * altered it gives notMatching ("reCode/fpzt"); where the service sends a captcha, a wrong one
	 * gives error-codeerr.
	 */
	private static void assertChecks(InvoiceCheckServer service, boolean captcha, String expected, String notMatching,
			String... fields) throws Exception {
		ImageCheckResult genuine = check(service, true, fields);
		assertEquals("0", genuine.getReCode());
		// Entries are split on commas and then on '=', so neither character may appear in a getter
		// name or an expected value.
		for (String field : expected.split(",")) {
			String[] kv = field.split("=");
			// kv[0] is a getter name without its get prefix, e.g. Kjje calls getKjje. A misspelled
			// name fails with NoSuchMethodException, not an assertion error.
			assertEquals(kv[0], kv[1], ImageCheckResult.class.getMethod("get" + kv[0]).invoke(genuine));
		}
		String[] other = fields.clone();
		String last = other[other.length - 1];
		// Only the final character of the last value changes: a 1 becomes 2 and anything else
		// becomes 1, so 5860 becomes 5861 and 1280.00 becomes 1280.01. The value can therefore
		// never stay the same, but it must not be empty, or substring throws.
		other[other.length - 1] = last.substring(0, last.length() - 1) + (last.endsWith("1") ? "2" : "1");
		ImageCheckResult wrong = check(service, true, other);
		// reCode and fpzt are joined so one assertion covers both, e.g. error-no/非正常, or
		// error-no/无此发票 for Henan local tax.
		assertEquals(notMatching, wrong.getReCode() + "/" + wrong.getFpzt());
		if (captcha) {
			// The wrong captcha is probed last, after both data checks; the Henan local services
			// pass false and skip it.
			assertEquals("error-codeerr", check(service, false, fields).getReCode());
		}
	}

	@Test
	public void hebeiStateTax() throws Exception {
		// The amount is typed as 5860 but Kjje is expected as 5860.00, so the result carries the
		// amount as the site formats it.
		assertChecks(new InvoiceCheckServerHBGS_ZZS(), true,
				"Fpzt=正常,Kjje=5860.00,Kjdwmc=石家庄恒润商贸有限公司,Kjdwnsrsbh=130104785432198", "error-no/非正常",
				"preInvoiceCode", "1300153130", "preInvoceNum", "02468135", "authCode", "738215", "preMoneySum",
				"5860", "preEntTaxNum", "130104785432198");
		assertChecks(new InvoiceCheckServerHBGS_JDPTFP(), true,
				"Fpzt=正常,Kjje=1280.00,Kjdwmc=石家庄华北机电设备有限公司,Kjdwnsrsbh=130108601234567", "error-no/非正常",
				"preInvoiceCode", "113011610021", "preInvoceNum", "00357124", "authCode", "415926", "preEntTaxNum",
				"130108601234567", "preMoneySum", "1280.00");
		assertChecks(new InvoiceCheckServerHBGS_SGPTFP(), true, "Fpzt=正常,Kjdwmc=保定市莲池区惠民五金经营部",
				"error-no/非正常", "preInvoiceCode", "113061520035", "preInvoceNum", "00081263", "preEntTaxNum",
				"130602700123456", "authCode", "270418");
	}

	@Test
	public void hebeiLocalTax() throws Exception {
		assertChecks(new InvoiceCheckServerHBDS_JDFP(), true,
				"Fpzt=正常,Kjje=356.00,Kjdwmc=石家庄市长安区福瑞餐饮有限公司,Fpmc=河北省地方税务局通用机打发票", "error-no/非正常",
				"preInvoiceCode", "213011610033", "preInvoceNum", "00614752", "authCode", "83027154");
		assertChecks(new InvoiceCheckServerHBDS_WLFP(), true,
				"Fpzt=正常,Kjje=2150.00,Kjdwmc=唐山市路北区宏达物流有限公司,Fpmc=河北省地方税务局网络发票", "error-no/非正常",
				"preInvoiceCode", "213021540018", "preInvoceNum", "01938267", "authCode", "720613954812");
	}

	@Test
	public void henanLocalTax() throws Exception {
		// Zjje is expected with a trailing 元, and for the third service as 0元 even though that
		// invoice gives no amount.
		assertChecks(new InvoiceCheckServerHNDS_10220(), false, "Fpzt=正常,Kjdwmc=郑州市金水区丰泽餐饮有限公司,"
				+ "Kjdwnsrsbh=410105576321489,Fpmc=河南省地方税务局通用机打发票,Zjje=860.00元", "error-no/无此发票",
				"preInvoiceCode", "241011610220", "preInvoceNum", "00472816", "authCode", "681943", "preMoneySum",
				"860");
		assertChecks(new InvoiceCheckServerHNDS_dewmm(), false, "Fpzt=正常,Kjdwmc=洛阳市西工区嘉禾宾馆有限公司,"
				+ "Kjdwnsrsbh=410303680512347,Fpmc=河南省地方税务局通用定额发票,Zjje=100.00元", "error-no/无此发票",
				"preInvoiceCode", "241031530015", "preInvoceNum", "03581276", "preMoneySum", "100.00");
		assertChecks(new InvoiceCheckServerHNDS_wjede(), false, "Fpzt=正常,Kjdwmc=郑州市二七区恒通汽车修理有限公司,"
				+ "Kjdwnsrsbh=410103395827164,Fpmc=河南省地方税务局通用机打发票,Zjje=0元", "error-no/无此发票",
				"preInvoiceCode", "241011610051", "preInvoceNum", "01264397", "authCode", "529170");
	}

	@Test
	public void henanStateTaxAnswersZeroAndTellsTheStateInFpzt() throws Exception {
		// Henan state tax answers a non-matching invoice with reCode 0, so the expected outcome
		// 0/非正常 relies on fpzt alone to tell the state.
		assertChecks(new InvoiceCheckServerHNGS(), true, "Fpzt=正常,Kjdwmc=郑州市中原区鑫源建材有限公司,"
				+ "Kjdwnsrsbh=410102766598213,Fpmc=河南省国家税务局通用机打发票,Kjdwzt=正常", "0/非正常",
				"preInvoiceCode", "141011610017", "preInvoceNum", "00925318", "preEntTaxNum", "410102766598213");
	}

	@Test
	public void theManualCheckScreenShowsAHebeiVatInvoice() throws Exception {
		// The screen gets the amount as 5860.00, where the service test typed 5860, and shows
		// 5860.00 either way.
		Map<String, String> rows = checkOnScreen("1300153130", "preInvoceNum", "02468135", "authCode", "738215",
				"preMoneySum", "5860.00", "preEntTaxNum", "130104785432198");
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("石家庄恒润商贸有限公司", rows.get("开票单位名称"));
		assertEquals("5860.00", rows.get("开票金额"));
	}
}
