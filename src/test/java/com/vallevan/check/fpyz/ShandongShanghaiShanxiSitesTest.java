/*
 * Drives the Shandong, Shanghai and Shanxi services through expect, editing the field arrays in
 * place between calls so each altered check follows the earlier edits. Each block pins down one
 * site's answers for a genuine invoice, a wrong captcha where one applies, and a changed field.
 * Shandong adds invoices checked without a captcha field, with results whose fpzt or fpmc is null.
 * The last test reads the manual-check screen for a Shandong local invoice.
 */
package com.vallevan.check.fpyz;

import static org.junit.Assert.assertEquals;

import com.vallevan.check.fpyz.sd.sdds.CheckSDDSFPLXCXServiceImpl;
import com.vallevan.check.fpyz.sd.sdds.CheckSDDSFPServiceImpl;
import com.vallevan.check.fpyz.sd.sdds.CheckSDQDDSFPServiceImpl;
import com.vallevan.check.fpyz.sd.sdgs.CheckSDGSAfter201310FPServiceImpl;
import com.vallevan.check.fpyz.sh.InvoiceCheckServerSHDS;
import com.vallevan.check.fpyz.sh.InvoiceCheckServerSHGS;
import com.vallevan.check.fpyz.shx.InvoiceCheckServerSHXDS_PTFP;
import com.vallevan.check.fpyz.shx.InvoiceCheckServerSHXGS_JDPTFP;

import java.util.Map;

import org.junit.Test;

/** Shandong, Shanghai, Shanxi: each service against its site in the stub server. */
public class ShandongShanghaiShanxiSitesTest extends SiteTest {


	@Test
	public void shandongLocalTax() throws Exception {
		String[] qd = f("preInvoiceCode", "237021471025", "preInvoceNum", "00638142", "preInvoiceDate", "2014-11-26",
				"preMoneySum", "1280");
		expect(new CheckSDQDDSFPServiceImpl(), true, qd, "reCode", "0", "fpzt", "正常", "kjdwmc", "青岛海之韵大酒店有限公司",
				"kjje", "1280.00");
		// the service has no captcha error: the site's 验证码错误 page reads as not found
		expect(new CheckSDQDDSFPServiceImpl(), false, qd, "reCode", "error-no");
		// Index 3 is the number; with it changed by one the Qingdao site gives error-no with 非正常.
		qd[3] = "00638143";
		expect(new CheckSDQDDSFPServiceImpl(), true, qd, "reCode", "error-no", "fpzt", "非正常");

		String[] sdds = f("preInvoiceCode", "237011440153", "preInvoceNum", "01246873", "authCode", "583921");
		expect(new CheckSDDSFPServiceImpl(), true, sdds, "reCode", "0", "fpzt", "正常", "kjdwmc", "济南泉城大酒店有限公司",
				"kjdwnsrsbh", "370102163842517", "fpmc", "山东省地方税务局网络发票");
		expect(new CheckSDDSFPServiceImpl(), false, sdds, "reCode", "error-codeerr");
		// authCode lowered by one gives error-no, and the site's message that the data does not
		// match comes back in reMessage.
		sdds[5] = "583920";
		expect(new CheckSDDSFPServiceImpl(), true, sdds, "reCode", "error-no", "reMessage", "该发票信息与系统记录数据不一致!");
		// A second invoice, checked without authCode, still gives reCode 0 and the seller name.
		expect(new CheckSDDSFPServiceImpl(), true, f("preInvoiceCode", "237031433008", "preInvoceNum", "00917254"),
				"reCode", "0", "kjdwmc", "淄博张店鲁味斋餐饮有限公司");

		String[] lxcx = f("preInvoiceCode", "237061431027", "preInvoceNum", "00472619");
		// This service returns the seller's details with a null fpzt, so the assertion requires
		// fpzt to be absent.
		expect(new CheckSDDSFPLXCXServiceImpl(), true, lxcx, "reCode", "0", "fpzt", null, "kjdwmc", "烟台芝罘海韵宾馆有限公司",
				"kjdwnsrsbh", "370602735128964", "fpmc", "山东省地方税务局通用机打发票");
		// Only the last digit of the number changes, 2 to 0, and that gives error-no.
		lxcx[3] = "00472610";
		expect(new CheckSDDSFPLXCXServiceImpl(), true, lxcx, "reCode", "error-no", "fpzt", "非正常");
	}

	@Test
	public void shandongStateTax() throws Exception {
		String[] sdgs = f("preInvoiceCode", "137011420563", "preInvoceNum", "01538247", "preEntTaxNum", "370103706248315",
				"preEntName", "山东鲁信商贸有限公司");
		expect(new CheckSDGSAfter201310FPServiceImpl(), true, sdgs, "reCode", "0", "fpzt", "正常", "kjdwmc",
				"济南华信电子科技有限公司", "kjdwnsrsbh", "370102780613529", "fpmc", null);
		expect(new CheckSDGSAfter201310FPServiceImpl(), false, sdgs, "reCode", "error-codeerr");
		// Index 7 is preEntName; shortening the entered name makes the check fail.
		sdgs[7] = "山东鲁信商贸公司";
		expect(new CheckSDGSAfter201310FPServiceImpl(), true, sdgs, "reCode", "error-no", "fpzt", "非正常");
		// In both invoices the entered preEntName differs from the kjdwmc returned, so kjdwmc is
		// not an echo of the input.
		expect(new CheckSDGSAfter201310FPServiceImpl(), true, f("preInvoiceCode", "3700142130", "preInvoceNum",
				"02741586", "preEntTaxNum", "370781693527140", "preEntName", "青州市鑫达农机销售有限公司"), "reCode", "0",
				"kjdwmc", "潍坊恒达机械制造有限公司", "fpmc", "山东国税增值税发票");
	}

	@Test
	public void shanghai() throws Exception {
		String[] shds = f("preInvoiceCode", "231001470536", "preInvoceNum", "00815263", "preEntTaxNum", "310101132207583");
		expect(new InvoiceCheckServerSHDS(), true, shds, "reCode", "0", "fpzt", "正常", "kjdwmc", "上海豫园旅游商城餐饮有限公司");
		expect(new InvoiceCheckServerSHDS(), false, shds, "reCode", "error-codeerr");
		shds[5] = "310101132207584";
		// Shanghai local tax answers a wrong tax number with reCode 1, not error-no.
		expect(new InvoiceCheckServerSHDS(), true, shds, "reCode", "1", "fpzt", "非正常");

		String[] shgs = f("preInvoiceCode", "131001420718", "preInvoceNum", "03472951", "preEntTaxNum", "310115607312846");
		expect(new InvoiceCheckServerSHGS(), true, shgs, "reCode", "0", "fpzt", "正常", "kjdwmc", "上海金桥机电设备有限公司");
		expect(new InvoiceCheckServerSHGS(), false, shgs, "reCode", "error-codeerr");
		// Shanghai state tax is altered on the number instead and gives error-no.
		shgs[3] = "03472952";
		expect(new InvoiceCheckServerSHGS(), true, shgs, "reCode", "error-no", "fpzt", "非正常");
	}

	@Test
	public void shanxi() throws Exception {
		String[] shxds = f("preInvoiceCode", "214011470042", "preInvoceNum", "00357186");
		expect(new InvoiceCheckServerSHXDS_PTFP(), true, shxds, "reCode", "0", "fpzt", "正常", "fpmc", "通用机打发票",
				"kjdwmc", "太原市迎泽区晋阳饭庄有限公司", "kjdwnsrsbh", "140106701253846");
		expect(new InvoiceCheckServerSHXDS_PTFP(), false, shxds, "reCode", "error-codeerr");
		shxds[3] = "00357187";
		expect(new InvoiceCheckServerSHXDS_PTFP(), true, shxds, "reCode", "error-no", "fpzt", "非正常");

		String[] shxgs = f("preInvoiceCode", "114011410385", "preInvoceNum", "01826473", "preEntTaxNum", "140105110263579",
				"preMoneySum", "5860");
		expect(new InvoiceCheckServerSHXGS_JDPTFP(), true, shxgs, "reCode", "0", "fpzt", "正常", "kjdwmc",
				"山西太原煤炭物资贸易有限公司", "kjdwnsrsbh", "140105110263579", "kjje", "5860.00");
		expect(new InvoiceCheckServerSHXGS_JDPTFP(), false, shxgs, "reCode", "error-codeerr");
		// Index 7 is the amount with two digits swapped, 5860 to 5680; the site answers error-no
		// with 查验失败 in fpzt.
		shxgs[7] = "5680";
		expect(new InvoiceCheckServerSHXGS_JDPTFP(), true, shxgs, "reCode", "error-no", "fpzt", "查验失败");
	}

	@Test
	public void theManualCheckScreenShowsAShandongLocalTaxResult() throws Exception {
		// The form uses the same code, number and authCode as the sdds service test, and the rows
		// add 发票名称.
		Map<String, String> rows = checkOnScreen("237011440153", "preInvoceNum", "01246873", "authCode", "583921");
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("济南泉城大酒店有限公司", rows.get("开票单位名称"));
		assertEquals("370102163842517", rows.get("开票单位纳税人识别号"));
		assertEquals("山东省地方税务局网络发票", rows.get("发票名称"));
	}
}
