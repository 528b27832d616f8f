/*
 * Drives the Liaoning, Dalian, Inner Mongolia, Ningxia and Sichuan services through expect. Each
 * call uses a fresh service instance, and the tests edit the field arrays in place between calls,
 * so each altered check builds on the earlier edits. The blocks pin down how each site signals
 * failure, which varies. Some sites give an error reCode, some give reCode 0 with the state in
 * fpzt or bz, and some put the captcha error in bz. The last test reads the manual-check screen
 * for a Ningxia invoice.
 */
package com.vallevan.check.fpyz;

import static org.junit.Assert.assertEquals;

import com.vallevan.check.fpyz.ln.InvoiceCheckServerLNDS;
import com.vallevan.check.fpyz.ln.InvoiceCheckServerLNGS_DLWLFP;
import com.vallevan.check.fpyz.nmg.InvoiceCheckServerNMGDS;
import com.vallevan.check.fpyz.nmg.InvoiceCheckServerNMGGS;
import com.vallevan.check.fpyz.nx.nxgs.CheckNXGSTYFPServiceImpl;
import com.vallevan.check.fpyz.nx.nxgs.CheckNXGSZZSFPServiceImpl;
import com.vallevan.check.fpyz.sc.scds.CheckSCDSFPServiceImpl;
import com.vallevan.check.fpyz.sc.scds.CheckSC_LS_DSFPServiceImpl;
import com.vallevan.check.fpyz.sc.scgs.CheckSCGSFPServiceImpl;

import java.util.Map;

import org.junit.Test;

/** Liaoning, Dalian, Inner Mongolia, Ningxia, Sichuan: each service against its site in the stub server. */
public class LiaoningInnerMongoliaNingxiaSichuanSitesTest extends SiteTest {


	@Test
	public void liaoning() throws Exception {
		String[] lnds = f("preInvoiceCode", "221011470031", "preInvoceNum", "00516738");
		expect(new InvoiceCheckServerLNDS(), true, lnds, "reCode", "0", "fpzt", "正常", "kjdwmc", "沈阳市和平区金辉餐饮有限公司",
				"fpmc", "辽宁省地方税务局通用机打发票", "kjje", "236.00");
		expect(new InvoiceCheckServerLNDS(), false, lnds, "reCode", "error-codeerr");
		// A number raised by one gives error-infoerr here, not error-no.
		lnds[3] = "00516739";
		expect(new InvoiceCheckServerLNDS(), true, lnds, "reCode", "error-infoerr");

		// Dalian takes no code or number: authCode holds the network invoice number, so index 3 is
		// the date and index 5 the amount.
		String[] dl = f("authCode", "21020014112000382716", "preInvoiceDate", "2014-11-20", "preMoneySum", "1850");
		expect(new InvoiceCheckServerLNGS_DLWLFP(), true, dl, "reCode", "0", "fpzt", "正常", "kjdwmc", "大连华信物流有限公司",
				"kjdwnsrsbh", "210204764412358", "fpmc", "大连市国家税务局网络发票", "kjje", "1850.00");
		dl[3] = "2014-11-21";
		// errMessage echoes the entered number, date and amount, with the amount as typed (1850,
		// not 1850.00); the reCode spelling error-infoErr differs in case from Liaoning's
		// error-infoerr.
		expect(new InvoiceCheckServerLNGS_DLWLFP(), true, dl, "reCode", "error-infoErr", "errMessage",
				"你录入的发票内容（网络发票号：21020014112000382716，开票日期：2014-11-21，金额：1850）无法查到相应的信息，请确认录入信息是否准确");
		// A voided invoice still gives reCode 0, with 作废 in fpzt and the seller name filled in.
		expect(new InvoiceCheckServerLNGS_DLWLFP(), true, f("authCode", "21020014112000382717", "preInvoiceDate",
				"2014-11-22", "preMoneySum", "960"), "reCode", "0", "fpzt", "作废", "kjdwmc", "大连华信物流有限公司");
	}

	@Test
	public void innerMongolia() throws Exception {
		String[] ds = f("preInvoiceCode", "215011470028", "preInvoceNum", "00237815");
		expect(new InvoiceCheckServerNMGDS(), true, ds, "reCode", "0", "fpzt", "正常", "fpmc", "内蒙古自治区地方税务局通用机打发票",
				"kjdwmc", "呼和浩特市新城区瑞丰商贸有限公司");
		ds[3] = "00237816";
		expect(new InvoiceCheckServerNMGDS(), true, ds, "reCode", "error-no", "fpzt", "非正常");

		String[] gs = f("preInvoiceCode", "115021430036", "preInvoceNum", "01452398", "preEntTaxNum", "150203701234568");
		// For Inner Mongolia state tax only reCode and fpzt are asserted.
		expect(new InvoiceCheckServerNMGGS(), true, gs, "reCode", "0", "fpzt", "正常");
		// Index 5 is the tax number; changing its last digit gives error-no.
		gs[5] = "150203701234569";
		expect(new InvoiceCheckServerNMGGS(), true, gs, "reCode", "error-no", "fpzt", "非正常");
	}

	@Test
	public void ningxia() throws Exception {
		String[] zzs = f("preInvoiceCode", "6400141130", "preInvoceNum", "00472915");
		expect(new CheckNXGSZZSFPServiceImpl(), true, zzs, "reCode", "0", "fpzt", "正常", "fpmc", "增值税普通发票",
				"kjdwnsrsbh", "640104227654321", "kjdwmc", "银川市兴庆区恒远商贸有限公司");
		expect(new CheckNXGSZZSFPServiceImpl(), false, zzs, "reCode", "error-codeerr");
		zzs[3] = "00472916";
		expect(new CheckNXGSZZSFPServiceImpl(), true, zzs, "reCode", "error-no", "fpzt", "非正常");

		String[] ty = f("preInvoiceCode", "164011470052", "preInvoceNum", "00863271", "authCode", "58317264");
		expect(new CheckNXGSTYFPServiceImpl(), true, ty, "reCode", "0", "fpzt", "正常", "fpmc", "宁夏回族自治区国家税务局通用机打发票",
				"kjdwnsrsbh", "640106694512873", "kjdwmc", "银川市金凤区塞上人家餐饮有限公司");
		expect(new CheckNXGSTYFPServiceImpl(), false, ty, "reCode", "error-codeerr");
		// Index 5 is authCode; changing its last digit gives error-no.
		ty[5] = "58317265";
		expect(new CheckNXGSTYFPServiceImpl(), true, ty, "reCode", "error-no", "fpzt", "非正常");
	}

	@Test
	public void sichuan() throws Exception {
		String[] gs = f("preInvoiceCode", "151011470043", "preInvoceNum", "03715286");
		expect(new CheckSCGSFPServiceImpl(), true, gs, "reCode", "0", "fpzt", "正常", "fpmc", "四川省国家税务局通用机打发票",
				"kjdwmc", "成都市锦江区蜀韵茶楼", "kjje", "520.00");
		// Sichuan state tax reports a wrong captcha as error-no with 验证码错误 in bz, not as
		// error-codeerr.
		expect(new CheckSCGSFPServiceImpl(), false, gs, "reCode", "error-no", "bz", "验证码错误");
		gs[3] = "03715287";
		expect(new CheckSCGSFPServiceImpl(), true, gs, "reCode", "error-no", "fpzt", "非正常", "reMessage", "查询无此票!");

		String[] ds = f("preInvoiceCode", "251011470067", "preInvoceNum", "00641873", "authCode", "381642");
		// The count is read first so the next genuine check can be expected to report one more.
		String count = check(new CheckSCDSFPServiceImpl(), true, ds).getCxcs();
		expect(new CheckSCDSFPServiceImpl(), true, ds, "reCode", "0", "fpzt", "正常", "kjdwmc", "成都市武侯区川味轩酒楼有限公司",
				"cxcs", String.valueOf(Integer.parseInt(count) + 1));
		expect(new CheckSCDSFPServiceImpl(), false, ds, "reCode", "error-codeerr");
		ds[5] = "381643";
		// A wrong authCode gives reCode 0 with a null kjdwmc; the failure is only in bz, which
		// echoes the code and number.
		expect(new CheckSCDSFPServiceImpl(), true, ds, "reCode", "0", "kjdwmc", null, "bz",
				"您查询的发票代码251011470067、号码00641873的发票不存在或密码不正确，请核实");

		String[] ls = f("preInvoiceCode", "251111470025", "preInvoceNum", "00318462", "authCode", "627405");
		expect(new CheckSC_LS_DSFPServiceImpl(), true, ls, "reCode", "0", "fpzt", "正常");
		ls[5] = "627406";
		// A wrong authCode gives reCode 0 with 假票 in fpzt. authCode stays wrong when the number
		// changes next, and an unknown number then gives error-no.
		expect(new CheckSC_LS_DSFPServiceImpl(), true, ls, "reCode", "0", "fpzt", "假票");
		ls[3] = "00318463";
		expect(new CheckSC_LS_DSFPServiceImpl(), true, ls, "reCode", "error-no", "fpzt", "非正常");
	}

	@Test
	public void theManualCheckScreenShowsANingxiaResult() throws Exception {
		// The form takes the code's number and authCode, and the rows show the same values the
		// Ningxia service test expects.
		Map<String, String> rows = checkOnScreen("164011470052", "preInvoceNum", "00863271", "authCode", "58317264");
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("宁夏回族自治区国家税务局通用机打发票", rows.get("发票名称"));
		assertEquals("银川市金凤区塞上人家餐饮有限公司", rows.get("开票单位名称"));
		assertEquals("640106694512873", rows.get("开票单位纳税人识别号"));
	}
}
