/*
 * Checks the Beijing local-tax service using code, number and invoice password. It covers genuine
 * invoices with one or several item lines, unknown or mismatched inputs, a wrong captcha, an
 * unconfirmed invoice, and the manual check screen.
 */
package com.vallevan.check.fpyz.bj;

import static org.junit.Assert.assertEquals;

import com.vallevan.check.fpyz.SiteTest;
import com.vallevan.check.vo.ImageCheckResult;

import org.junit.Test;

public class BjdsTest extends SiteTest {

	/**
	 * Wraps the shared check with the three Beijing fields; the invoice password is sent in the
	 * authCode field.
	 */
	private static ImageCheckResult check(boolean rightCaptcha, String code, String number, String password)
			throws Exception {
		return check(new InvoiceCheckServerBJDS(), rightCaptcha, "preInvoiceCode", code, "preInvoceNum", number,
				"authCode", password);
	}

	@Test
	public void genuineInvoicesGiveTheStoresFields() throws Exception {
		ImageCheckResult items = check(true, "211001470012", "00123456", "987654");
		assertEquals("0", items.getReCode());
		assertEquals("正常", items.getFpzt());
		assertEquals("北京华联餐饮有限公司", items.getKjdwmc());
		assertEquals("110105700012345", items.getKjdwnsrsbh());
		assertEquals("268.00", items.getKjje());
		assertEquals("北京市地方税务局通用机打发票", items.getFpmc());
		// The remark is the issue date followed by each item's name, quantity, unit price and
		// amount, separated by two spaces.
		assertEquals("开票日期：2014-11-20,  项目：餐费  数量：1  单价：268.00  金额：268.00", items.getBz());

		// Two items give two item groups, in order, within one remark.
		assertEquals("开票日期：2014-12-05,  项目：烤鸭  数量：1  单价：198.00  金额：198.00  项目：茶水  数量：2  单价：20.00  金额：40.00",
				check(true, "211001470045", "00387215", "246810").getBz());

		// This is a taxi invoice, and only its code, amount and name are asserted.
		ImageCheckResult amount = check(true, "211001370034", "04561234", "135790");
		assertEquals("0", amount.getReCode());
		assertEquals("46.00", amount.getKjje());
		assertEquals("北京市出租汽车统一发票", amount.getFpmc());
	}

	@Test
	public void unknownOrWrongPasswordDoesNotMatchAndAWrongCaptchaIsRefused() throws Exception {
		assertEquals("error-no", check(true, "211001470012", "00123457", "987654").getReCode());
		// A wrong password for a real code and number is reported the same way as an unknown
		// number.
		assertEquals("error-no", check(true, "211001470012", "00123456", "111111").getReCode());
		ImageCheckResult wrong = check(false, "211001470012", "00123456", "987654");
		assertEquals("error-codeerr", wrong.getReCode());
		assertEquals("验证码不正确！", wrong.getReMessage());
	}

	@Test
	public void anInvoiceThatShowsNoSellerIsNotConfirmed() throws Exception {
		ImageCheckResult r = check(true, "211001370034", "04561235", "246813");
		// An unconfirmed result keeps error-no and also sets the status to 非正常.
		assertEquals("error-no", r.getReCode());
		assertEquals("非正常", r.getFpzt());
	}

	@Test
	public void theManualCheckScreenShowsTheResult() throws Exception {
		java.util.Map<String, String> rows = checkOnScreen("211001470012", "preInvoceNum", "00123456", "authCode",
				"987654");
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("北京华联餐饮有限公司", rows.get("开票单位名称"));
		assertEquals("268.00", rows.get("开票金额"));
	}
}
