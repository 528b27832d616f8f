/*
 * Drives the Tianjin state tax and Zhejiang services, including the Ningbo ones, through expect,
 * editing the field arrays in place between calls. The Tianjin VAT services take the amount and
 * tax separately and must report kjje as their sum to two places. Two extra invoices pin the
 * rounding of sums that are inexact as doubles. The Zhejiang services cover a network invoice
 * keyed by authCode, a voided invoice that still answers reCode 0, and a date typed in 年月日 form.
 * The last test reads the manual-check screen for a Tianjin VAT invoice, where kjje appears as the
 * summed amount.
 */
package com.vallevan.check.fpyz;

import static org.junit.Assert.assertEquals;

import com.vallevan.check.fpyz.tj.InvoiceCheckServerTJGS_XTFP;
import com.vallevan.check.fpyz.tj.InvoiceCheckServerTJGS_ZZS;
import com.vallevan.check.fpyz.tj.InvoiceCheckServerTJGS_ZZSPTFP;
import com.vallevan.check.fpyz.zj.zjds.CheckNBDSService;
import com.vallevan.check.fpyz.zj.zjds.InvoiceCheckServiceZJDS;
import com.vallevan.check.fpyz.zj.zjgs.CheckNBGSService;
import com.vallevan.check.fpyz.zj.zjgs.CheckZJGSWLFPService;
import com.vallevan.check.fpyz.zj.zjgs.InvoiceCheckServiceZJGS_KYFP;
import com.vallevan.check.fpyz.zj.zjgs.InvoiceCheckServiceZJGS_NO_WLFP;

import java.util.Map;

import org.junit.Test;

/** Tianjin state tax, Zhejiang, Ningbo: each service against its site in the stub server. */
public class TianjinZhejiangSitesTest extends SiteTest {


	@Test
	public void tianjinStateTax() throws Exception {
		String[] xtfp = f("preInvoiceCode", "112001560213", "preInvoceNum", "00358612", "preEntTaxNum", "120116735482196",
				"preMoneySum", "3580");
		// The XTFP service gets the amount as 3580 and returns kjje as 3580.00.
		expect(new InvoiceCheckServerTJGS_XTFP(), true, xtfp, "reCode", "0", "kjdwmc", "天津滨海宏达物流有限公司",
				"kjdwnsrsbh", "120116735482196", "kjje", "3580.00");
		expect(new InvoiceCheckServerTJGS_XTFP(), false, xtfp, "reCode", "error-codeerr");
		// Index 7 is the amount with two digits swapped, 3580 to 3850, which gives error-no.
		xtfp[7] = "3850";
		expect(new InvoiceCheckServerTJGS_XTFP(), true, xtfp, "reCode", "error-no", "fpzt", "非正常");

		String[] ptfp = f("preInvoiceCode", "1200153320", "preInvoceNum", "01874523", "preInvoiceDate", "2015-06-30",
				"preEntTaxNum", "120101300245718", "preEntName", "天津津门百货有限公司", "preMoneySum", "854.70", "preTax", "145.30");
		// kjje is the sum of preMoneySum and preTax, not the entered amount: 854.70 + 145.30 =
		// 1000.00.
		expect(new InvoiceCheckServerTJGS_ZZSPTFP(), true, ptfp, "reCode", "0", "kjdwmc", "天津津门百货有限公司",
				"kjdwnsrsbh", "120101300245718", "kjje", "1000.00");
		expect(new InvoiceCheckServerTJGS_ZZSPTFP(), false, ptfp, "reCode", "error-codeerr");
		// Index 5 is the invoice date, moved back one day.
		ptfp[5] = "2015-06-29";
		expect(new InvoiceCheckServerTJGS_ZZSPTFP(), true, ptfp, "reCode", "error-no", "fpzt", "非正常");
		// amount and tax whose sum as doubles is 125.00999999999999
		expect(new InvoiceCheckServerTJGS_ZZSPTFP(), true, f("preInvoiceCode", "1200153320", "preInvoceNum", "01874524",
				"preInvoiceDate", "2015-07-02", "preEntTaxNum", "120101300245718", "preEntName", "天津津门百货有限公司",
				"preMoneySum", "106.85", "preTax", "18.16"), "reCode", "0", "kjje", "125.01");

		String[] zzs = f("preInvoiceCode", "1200151130", "preInvoceNum", "00462981", "preInvoiceDate", "2015-07-14",
				"preEntTaxNum", "120105679123458", "preEntName", "天津渤海化工设备有限公司", "preMoneySum", "25641.03", "preTax", "4358.97");
		// As with the plain VAT invoice, kjje is the sum: 25641.03 + 4358.97 = 30000.00.
		expect(new InvoiceCheckServerTJGS_ZZS(), true, zzs, "reCode", "0", "kjdwmc", "天津渤海化工设备有限公司",
				"kjdwnsrsbh", "120105679123458", "kjje", "30000.00");
		expect(new InvoiceCheckServerTJGS_ZZS(), false, zzs, "reCode", "error-codeerr");
		// Index 13 is preTax with two digits swapped, 4358.97 to 4358.79, which gives error-no.
		zzs[13] = "4358.79";
		expect(new InvoiceCheckServerTJGS_ZZS(), true, zzs, "reCode", "error-no", "fpzt", "非正常");
		// amount and tax whose sum as doubles is 118.60000000000001
		expect(new InvoiceCheckServerTJGS_ZZS(), true, f("preInvoiceCode", "1200151130", "preInvoceNum", "00462982",
				"preInvoiceDate", "2015-07-16", "preEntTaxNum", "120105679123458", "preEntName", "天津渤海化工设备有限公司",
				"preMoneySum", "101.37", "preTax", "17.23"), "reCode", "0", "kjje", "118.60");
	}

	@Test
	public void ningbo() throws Exception {
		String[] nbgs = f("preInvoiceCode", "133021512036", "preInvoceNum", "00564821");
		expect(new CheckNBGSService(), true, nbgs, "reCode", "0", "fpzt", "正常", "kjdwmc", "宁波港城电器有限公司",
				"kjdwnsrsbh", "330203256318470", "fpmc", "宁波市国家税务局通用机打发票");
		// The Ningbo state tax service takes only the code and number; raising the number by one
		// gives error-no.
		nbgs[3] = "00564822";
		expect(new CheckNBGSService(), true, nbgs, "reCode", "error-no", "fpzt", "非正常");

		String[] nbds = f("preInvoiceCode", "233021520147", "preInvoceNum", "00917352", "authCode", "61729304");
		expect(new CheckNBDSService(), true, nbds, "reCode", "0", "fpzt", "正常", "kjdwmc", "宁波天一广场商业管理有限公司",
				"fpmc", "宁波市地方税务局通用机打发票", "bz", "购买日期:2015-03-02");
		// Index 5 is authCode; changing its last digit gives error-no with 未比对成功 in fpzt.
		nbds[5] = "61729305";
		expect(new CheckNBDSService(), true, nbds, "reCode", "error-no", "fpzt", "未比对成功");
	}

	@Test
	public void zhejiang() throws Exception {
		// This service takes no number: authCode holds the network invoice number, index 5 the
		// date and index 7 the amount.
		String[] wlfp = f("preInvoiceCode", "133011541532", "authCode", "20150812330106318462", "preInvoiceDate",
				"2015-08-12", "preMoneySum", "2460");
		expect(new CheckZJGSWLFPService(), true, wlfp, "reCode", "0", "fpzt", "正常", "kjdwmc", "杭州西湖信息技术有限公司",
				"kjje", "2460.00", "fpmc", "浙江省网络发票");
		// The amount with two digits swapped, 2460 to 2640, gives error-no with 查验失败.
		wlfp[7] = "2640";
		expect(new CheckZJGSWLFPService(), true, wlfp, "reCode", "error-no", "fpzt", "查验失败");

		String[] skfp = f("preInvoiceCode", "3300151130", "preInvoceNum", "02187364", "preEntTaxNum", "330102142857369",
				"preInvoiceDate", "2015-05-20", "preMoneySum", "11700.00");
		expect(new InvoiceCheckServiceZJGS_NO_WLFP(), true, skfp, "reCode", "0", "fpzt", "正常", "kjdwmc", "杭州钱江机电有限公司",
				"kjdwnsrsbh", "330102142857369", "kjje", "11700.00", "fpmc", "浙江增值税专用发票");
		// Index 5 is preEntTaxNum; changing its last digit to 0 gives error-no.
		skfp[5] = "330102142857360";
		expect(new InvoiceCheckServiceZJGS_NO_WLFP(), true, skfp, "reCode", "error-no", "fpzt", "非正常");
		// A voided invoice still gives reCode 0, with 作废 in fpzt.
		expect(new InvoiceCheckServiceZJGS_NO_WLFP(), true, f("preInvoiceCode", "133011511204", "preInvoceNum", "00731946",
				"preEntTaxNum", "330103768512340", "preInvoiceDate", "2015-04-08", "preMoneySum", "560"), "reCode", "0",
				"fpzt", "作废", "kjdwmc", "杭州武林贸易有限公司");

		// The date is typed in 年月日 form, not with dashes.
		String[] kyfp = f("preInvoiceCode", "133011551008", "preInvoceNum", "04528173", "preInvoiceDate", "2015年09月03日");
		expect(new InvoiceCheckServiceZJGS_KYFP(), true, kyfp, "reCode", "0", "fpzt", "正常", "kjdwmc", "杭州大众出租汽车股份有限公司",
				"kjdwnsrsbh", "330100143052861");
		kyfp[5] = "2015年09月04日";
		expect(new InvoiceCheckServiceZJGS_KYFP(), true, kyfp, "reCode", "error-no", "fpzt", "查验失败");

		String[] zjds = f("preInvoiceCode", "233011571024", "preInvoceNum", "00284619", "preMoneySum", "1280");
		// bz tells whether the entered amount matches the issued one.
		expect(new InvoiceCheckServiceZJDS(), true, zjds, "reCode", "0", "fpzt", "正常", "bz", "开票金额与查询金额一致");
		// Index 5 is the amount with two digits swapped, which gives error-no.
		zjds[5] = "1208";
		expect(new InvoiceCheckServiceZJDS(), true, zjds, "reCode", "error-no", "fpzt", "非正常", "bz", "开票金额与查询金额不一致");
		// The amount stays wrong when the number is changed too, and bz then reports the invoice
		// as missing rather than the amount as different.
		zjds[3] = "00284618";
		expect(new InvoiceCheckServiceZJDS(), true, zjds, "reCode", "error-no", "fpzt", "非正常", "bz", "无此发票信息");
	}

	@Test
	public void theManualCheckScreenShowsATianjinVatResult() throws Exception {
		// The screen gets the same amount and tax as the service test, and its 开票金额 row shows
		// their sum.
		Map<String, String> rows = checkOnScreen("1200151130", "preInvoceNum", "00462981", "preInvoiceDate", "2015-07-14",
				"preEntTaxNum", "120105679123458", "preEntName", "天津渤海化工设备有限公司", "preMoneySum", "25641.03", "preTax",
				"4358.97");
		assertEquals("天津渤海化工设备有限公司", rows.get("开票单位名称"));
		assertEquals("120105679123458", rows.get("开票单位纳税人识别号"));
		assertEquals("30000.00", rows.get("开票金额"));
	}
}
