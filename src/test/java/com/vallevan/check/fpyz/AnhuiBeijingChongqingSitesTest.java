/*
 * Runs the invoice check services for Anhui, Beijing state tax and Chongqing sites against their
 * pages in the stub server and compares the result fields. Each helper fixes one service and
 * usually its invoice code, and passes field-name and value pairs through check. The boolean
 * chooses whether the entered captcha is right, as the wrong-captcha test shows. A matching
 * invoice gives reCode 0 with the site's fields, one changed number, amount, date or name gives
 * error-no, and a wrong captcha gives error-codeerr. The last test reads a quota invoice through
 * the manual check screen.
 */
package com.vallevan.check.fpyz;

import static org.junit.Assert.assertEquals;

import com.vallevan.check.fpyz.ah.ahds.CheckAHDSFPServiceImpl;
import com.vallevan.check.fpyz.ah.ahgs.CheckAHGSFPServiceImpl;
import com.vallevan.check.fpyz.bj.InvoiceCheckServerBJGS;
import com.vallevan.check.fpyz.cq.cqds.CheckCQDSTYJDFPServiceImpl;
import com.vallevan.check.fpyz.cq.cqds.CheckDEFPServiceImpl;
import com.vallevan.check.fpyz.cq.cqgs.CheckCQGSFPServiceImpl;
import com.vallevan.check.fpyz.cq.cqgs.CheckCQGSZZSFPServiceImpl;
import com.vallevan.check.vo.ImageCheckResult;

import java.util.Map;

import org.junit.Test;

/** Anhui, Beijing state tax, Chongqing: each service against its site in the stub server. */
public class AnhuiBeijingChongqingSitesTest extends SiteTest {
	/**
	 * Request field names shared by most helpers below.
	 */
	private static final String CODE = "preInvoiceCode", NUM = "preInvoceNum", SUM = "preMoneySum";

	/** reCode|fpzt|fpmc|kjdwmc|kjdwnsrsbh|kjje|bz */
	private static String fields(ImageCheckResult r) {
		// Joins seven result fields with '|' so one assertEquals checks them all; a null field
		// prints as "null".
		return r.getReCode() + "|" + r.getFpzt() + "|" + r.getFpmc() + "|" + r.getKjdwmc() + "|" + r.getKjdwnsrsbh()
				+ "|" + r.getKjje() + "|" + r.getBz();
	}

	private static ImageCheckResult ahgs(String code, String number, String amount) throws Exception {
		return check(new CheckAHGSFPServiceImpl(), true, CODE, code, NUM, number, SUM, amount);
	}

	@Test
	public void anhuiStateTaxSendsTheAmountWhereTheCityAsksForIt() throws Exception {
		assertEquals("0|正常|null|淮北市相山区鑫源建材有限公司|340603705012873|3560.00|操作成功",
				fields(ahgs("134061420037", "00358127", "3560.00")));
		// The same invoice with a changed amount is refused, so the amount is compared for this
		// code.
		assertEquals("error-no", ahgs("134061420037", "00358127", "3650.00").getReCode());
		// This code's invoice matches with no amount sent, so only code and number are compared.
		assertEquals("0|正常|null|合肥科创电子科技有限公司|340104790112345|8700.00|操作成功",
				fields(ahgs("134011510026", "01027465", null)));
		assertEquals("error-no", ahgs("134011510026", "01027466", null).getReCode());
	}

	@Test
	public void anhuiLocalTax() throws Exception {
		CheckAHDSFPServiceImpl s = new CheckAHDSFPServiceImpl();
		// The local tax site gives no seller tax number or amount, and a tenfold smaller amount is
		// refused.
		assertEquals("0|正常|null|合肥天鹅湖大酒店有限公司|null|null|操作成功",
				fields(check(s, true, CODE, "234011470025", NUM, "00681532", SUM, "1280.00")));
		assertEquals("error-no", check(s, true, CODE, "234011470025", NUM, "00681532", SUM, "128.00").getReCode());
	}

	private static ImageCheckResult bjgs(boolean captcha, String code, String number, String password, String date,
			String seller) throws Exception {
		// The password goes in authCode, the date in preInvoiceDate and the seller's tax number in
		// preEntTaxNum.
		return check(new InvoiceCheckServerBJGS(), captcha, CODE, code, NUM, number, "authCode", password,
				"preInvoiceDate", date, "preEntTaxNum", seller);
	}

	@Test
	public void beijingStateTaxNamesLostAndCancelledInvoices() throws Exception {
		ImageCheckResult genuine = bjgs(true, "111001421056", "03184527", "52830417", "2015-03-18", "110108802356712");
		// The remark counts queries, so the expected text is built from the result's own cxcs.
		assertEquals("0|正常|null|北京中关村恒信电子商城有限公司|110108802356712|null|第" + genuine.getCxcs() + "次查询",
				fields(genuine));
		// A wrong date still gives reCode 0, with an abnormal status and a not-found remark, not
		// error-no.
		assertEquals("0|非正常|null|null|null|null|无此票信息。请及时与税务机关联系，感谢您的支持。", fields(bjgs(true,
				"111001421056", "03184527", "52830417", "2015-03-19", "110108802356712")));
		// Another number under the same code is reported as cancelled in bz.
		assertEquals("该发票已作废。请及时与税务机关联系，感谢您的支持。",
				bjgs(true, "111001421056", "03184530", "61947205", "2015-03-20", "110108802356712").getBz());
		// An invoice of another code and seller is reported as lost.
		assertEquals("该发票已流失。请及时与税务机关联系，感谢您的支持。",
				bjgs(true, "111001411203", "00562291", "30716628", "2014-09-02", "110105633870154").getBz());
	}

	private static ImageCheckResult cqdsQuota(boolean captcha, String number) throws Exception {
		// Quota invoices are checked by code and number only.
		return check(new CheckDEFPServiceImpl(), captcha, CODE, "250001473012", NUM, number);
	}

	@Test
	public void chongqingLocalTaxQuotaInvoicesGiveTheirName() throws Exception {
		assertEquals("0|正常|重庆市地方税务局通用定额发票|重庆市渝中区老码头火锅店|null|null|操作成功",
				fields(cqdsQuota(true, "02573918")));
		// The neighbouring number is refused.
		assertEquals("error-no", cqdsQuota(true, "02573919").getReCode());
	}

	private static ImageCheckResult cqdsMachine(boolean captcha, String payer) throws Exception {
		// Machine-printed invoices also send the payer name and amount.
		return check(new CheckCQDSTYJDFPServiceImpl(), captcha, CODE, "250001471045", NUM, "00412876",
				"preEntName", payer, SUM, "2360.00");
	}

	@Test
	public void chongqingLocalTaxMachinePrinted() throws Exception {
		assertEquals("0|正常|重庆市地方税务局通用机打发票|重庆两江假日酒店有限公司|null|2360.00|操作成功",
				fields(cqdsMachine(true, "重庆长江汽车销售有限公司")));
		// A payer name differing in one character is refused.
		assertEquals("error-no", cqdsMachine(true, "重庆长安汽车销售有限公司").getReCode());
	}

	private static ImageCheckResult cqgs(boolean captcha, String seller) throws Exception {
		// Fixes the invoice number for the two-argument form.
		return cqgs(captcha, "00826431", seller);
	}

	private static ImageCheckResult cqgs(boolean captcha, String number, String seller) throws Exception {
		return check(new CheckCQGSFPServiceImpl(), captcha, CODE, "150001421078", NUM, number, "preEntName", seller);
	}

	@Test
	public void chongqingStateTax() throws Exception {
		assertEquals("0|正常|重庆市国家税务局通用机打发票|重庆渝中电器批发有限公司|500103203456789|null|操作成功",
				fields(cqgs(true, "重庆渝中电器批发有限公司")));
		// A different seller name is refused, and so is a different number with the right seller.
		assertEquals("error-no", cqgs(true, "重庆渝北电器批发有限公司").getReCode());
		assertEquals("error-no", cqgs(true, "00826432", "重庆渝中电器批发有限公司").getReCode());
	}

	/** The amount is sent as search_je; the tax beside it is not. */
	private static ImageCheckResult cqgsVat(boolean captcha, String amount) throws Exception {
		return check(new CheckCQGSZZSFPServiceImpl(), captcha, CODE, "5000141130", NUM, "01873562", "preMoneySum",
				amount, "preTax", "1.00",
				"preEntTaxNum", "500112768934512", "preInvoiceDate", "2015-04-22");
	}

	@Test
	public void chongqingStateTaxVatSpecialInvoices() throws Exception {
		// A matching amount gives an empty seller name, not null, and the site's match remark.
		assertEquals("0|正常|重庆增值税专用发票||500112768934512|null|与开票方采集信息相符。", fields(cqgsVat(true, "25600.00")));
		assertEquals("error-no", cqgsVat(true, "4352.00").getReCode());
	}

	@Test
	public void aWrongCaptchaIsRefused() throws Exception {
		// Each service that takes a captcha, given a wrong one, must answer error-codeerr with the
		// site's message.
		for (ImageCheckResult r : new ImageCheckResult[] {
				bjgs(false, "111001421056", "03184527", "52830417", "2015-03-18", "110108802356712"),
				cqdsQuota(false, "02573918"), cqdsMachine(false, "重庆长江汽车销售有限公司"), cqgs(false, "重庆渝中电器批发有限公司"),
				cqgsVat(false, "25600.00") }) {
			assertEquals("error-codeerr", r.getReCode());
			assertEquals("验证码不正确！", r.getReMessage());
		}
	}

	@Test
	public void theManualCheckScreenShowsAQuotaInvoice() throws Exception {
		// Rows are looked up by their on-screen labels.
		Map<String, String> rows = checkOnScreen("250001473012", NUM, "02573918");
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("重庆市地方税务局通用定额发票", rows.get("发票名称"));
		assertEquals("重庆市渝中区老码头火锅店", rows.get("开票单位名称"));
	}
}
