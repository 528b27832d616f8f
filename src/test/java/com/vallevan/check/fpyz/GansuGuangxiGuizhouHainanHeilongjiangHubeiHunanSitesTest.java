/*
 * Runs each service in the imported packages against its stubbed site through the shared checks
 * helper. The helper probes in a fixed order: first a number the site does not know, then a wrong
 * captcha, then the genuine invoice. It then compares chosen result fields with what InvoiceStore
 * holds for that site and number. Each test supplies the store's site key, the reCode that site
 * gives for an unknown number and whether the service fetches a captcha, and some then assert
 * extra fields of the returned map. The last test reads the labelled result rows of the
 * manual-check screen instead.
 */
package com.vallevan.check.fpyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallevan.check.fpyz.gs.CheckGSGSFPServiceImpl;
import com.vallevan.check.fpyz.gx.gxds.CheckGXDSFPServiceImpl;
import com.vallevan.check.fpyz.gx.gxgs.CheckGXGSFPServiceImpl;
import com.vallevan.check.fpyz.gz.gzds.CheckGZDSSGServiceImpl;
import com.vallevan.check.fpyz.hain.hnds.CheckHaiNDSFPXXServiceImpl;
import com.vallevan.check.fpyz.hain.hngs.CheckHaiNGSFPServiceImpl;
import com.vallevan.check.fpyz.hlj.InvoiceCheckServerHLJGS_FSK;
import com.vallevan.check.fpyz.hub.hbds.CheckHUBDSFPServiceImpl;
import com.vallevan.check.fpyz.hub.hbgs.CheckHUBGSFPServiceImpl;
import com.vallevan.check.fpyz.hun.hnds.CheckHUNANDSFPZWServiceImpl;
import com.vallevan.check.service.InvoiceCheckServer;

import java.util.Map;

import org.junit.Test;

import stubserver.InvoiceStore;

/** The tax sites of Gansu, Guangxi, Guizhou, Hainan, Heilongjiang, Hubei, Hunan. */
public class GansuGuangxiGuizhouHainanHeilongjiangHubeiHunanSitesTest extends SiteTest {

	/**
	 * Checks an unknown number (noMatch), a wrong captcha where the service sends one, then the
	 * store's invoice (fields: preInvoiceCode, preInvoceNum, ... pairs): reCode 0, fpzt 正常 and the
	 * extracted fields (comma-separated, may be none) equal to the store's. Returns the genuine result.
	 */
	private static Map<String, String> checks(InvoiceCheckServer service, String site, String noMatch,
			boolean captcha, String extracted, String... fields) throws Exception {
		// The varargs array is cloned so the genuine number survives for the later steps. Index 3
		// is always the number's value because every caller starts with preInvoiceCode, code,
		// preInvoceNum, number.
		String[] unknown = fields.clone();
		// Every site here is expected to answer this all-zero number as unknown, but each site
		// answers with its own reCode, e.g. error-data for Gansu and 1 for Guizhou.
		unknown[3] = "00000000";
		assertEquals(noMatch, check(service, true, unknown).getReCode());
		if (captcha) {
			// A wrong captcha is only probed where the service fetches one; Hainan local tax
			// passes false and skips this step.
			assertEquals("error-codeerr", check(service, false, fields).getReCode());
		}
		// getResulMap gives the result as a name-to-string map, so fields are read below by key
		// rather than through getters.
		Map<String, String> genuine = check(service, true, fields).getResulMap();
		assertEquals("0", genuine.get("reCode"));
		assertEquals("正常", genuine.get("fpzt"));
		// The expected values are looked up by site plus code and number (fields[1], fields[3]),
		// so they come from the same data the stub site serves, not from literals in the test.
		Map<String, String> invoice = InvoiceStore.find(site, fields[1], fields[3]);
		// An empty extracted string must mean no names, because "".split(",") returns one empty
		// name and would look up the key "".
		for (String name : extracted.isEmpty() ? new String[0] : extracted.split(",")) {
			// The field name is the assertion message, so a mismatch reports which key differed.
			assertEquals(name, invoice.get(name), genuine.get(name));
		}
		return genuine;
	}

	@Test
	public void gansuStateTax() throws Exception {
		checks(new CheckGSGSFPServiceImpl(), "gsgs", "error-data", true, "kjdwmc,kjdwnsrsbh", "preInvoiceCode",
				"162011470021", "preInvoceNum", "02345678");
	}

	@Test
	public void guangxiLocalTax() throws Exception {
		Map<String, String> r = checks(new CheckGXDSFPServiceImpl(), "gxds", "error-no", true, "kjdwmc,kjje",
				"preInvoiceCode", "245011470031", "preInvoceNum", "00876543", "authCode", "4827");
		// Only the form of cxcs is checked: it must be a positive integer without a leading zero,
		// so 0 or 07 fail but 12 passes.
		assertTrue(r.get("cxcs").matches("[1-9][0-9]*"));
	}

	@Test
	public void guangxiStateTax() throws Exception {
		// With no extracted names there is no store comparison, so the remark bz is compared in
		// full instead.
		Map<String, String> r = checks(new CheckGXGSFPServiceImpl(), "gxgs", "error-no", true, "",
				"preInvoiceCode", "145011470012", "preInvoceNum", "01357924", "preEntTaxNum", "450100556677889",
				"preMoneySum", "2400.00", "preInvoiceDate", "2014-12-08");
		assertEquals("纳税人南宁绿城电子科技有限公司开具的发票（代码145011470012，号码01357924）已正常报检", r.get("bz"));
	}

	@Test
	public void guizhouLocalTax() throws Exception {
		// Guizhou local tax reports the unknown number with reCode 1, and its fields add a date
		// and an amount.
		checks(new CheckGZDSSGServiceImpl(), "gzds", "1", true, "kjdwmc,kjdwnsrsbh", "preInvoiceCode",
				"252011470015", "preInvoceNum", "00246813", "preInvoiceDate", "2014-10-22", "preMoneySum", "860.00");
	}

	@Test
	public void hainanLocalTax() throws Exception {
		// The fields include an authCode, but captcha is false, so no wrong-captcha step runs for
		// this service.
		checks(new CheckHaiNDSFPXXServiceImpl(), "hainds", "error-no", false, "fpmc,kjdwmc,kjdwnsrsbh",
				"preInvoiceCode", "246011470018", "preInvoceNum", "00112233", "authCode", "246810");
	}

	@Test
	public void hainanStateTax() throws Exception {
		Map<String, String> r = checks(new CheckHaiNGSFPServiceImpl(), "haings", "error-no", true,
				"kjdwmc,kjdwnsrsbh,kjje", "preInvoiceCode", "146011470026", "preInvoceNum", "03692581", "preMoneySum",
				"1999.00");
		assertTrue(r.get("cxcs").matches("[1-9][0-9]*"));
	}

	@Test
	public void heilongjiangStateTax() throws Exception {
		checks(new InvoiceCheckServerHLJGS_FSK(), "hlj", "error-no", true, "kjdwmc,fpmc", "preInvoiceCode",
				"123011470033", "preInvoceNum", "04815926");
	}

	@Test
	public void hubeiLocalTax() throws Exception {
		checks(new CheckHUBDSFPServiceImpl(), "hubds", "error-no", true, "fpmc,kjje,kjdwmc", "preInvoiceCode",
				"242011470041", "preInvoceNum", "00357159");
	}

	@Test
	public void hubeiStateTax() throws Exception {
		checks(new CheckHUBGSFPServiceImpl(), "hubgs", "error-no", true, "kjdwmc", "preInvoiceCode", "142011470052",
				"preInvoceNum", "05284613");
	}

	@Test
	public void hunanLocalTax() throws Exception {
		checks(new CheckHUNANDSFPZWServiceImpl(), "hunds", "error-no", true, "kjdwmc", "preInvoiceCode",
				"243011470063", "preInvoceNum", "00951753", "preMoneySum", "680.00");
	}

	@Test
	public void theManualCheckScreenShowsAGuangxiLocalInvoice() throws Exception {
		// The code is passed apart from the other fields because the app's server is asked for
		// that code's form; the remaining pairs are form tags and values, and rows are keyed by
		// their on-screen labels.
		Map<String, String> rows = checkOnScreen("245011470031", "preInvoceNum", "00876543", "authCode", "4827");
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("南宁邕江餐饮有限公司", rows.get("开票单位名称"));
		assertEquals("356.00", rows.get("开票金额"));
	}
}
