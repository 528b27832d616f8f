/*
 * Runs each Xiamen and Guangdong invoice-check service through the shared check helper of SiteTest
 * and compares its result for a genuine invoice, an altered one and a refused captcha. Results are
 * flattened by got into reCode and five extracted fields, or by failure into reCode, message and
 * remark, so one string comparison covers the whole outcome. The boolean given to check chooses
 * the right or wrong captcha answer, and the remaining arguments are field name and value pairs.
 * The last test drives the manual check screen instead of calling a service directly.
 */
package com.vallevan.check.fpyz;

import static org.junit.Assert.assertEquals;

import com.vallevan.check.fpyz.fj.fjds.CheckXiaMenDSWLFPServiceImpl;
import com.vallevan.check.fpyz.fj.fjgs.CheckXiaMenCZCFPServiceImpl;
import com.vallevan.check.fpyz.fj.fjgs.CheckXiaMenZZSZYFPServiceImpl;
import com.vallevan.check.fpyz.gd.gdgs.InvoiceCheckServiceGDGS_FPLXCX;
import com.vallevan.check.fpyz.gd.gzgs.GZGSCheck44011ServiceImpl;
import com.vallevan.check.fpyz.gd.szgs.Check44031ServiceImpl;
import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;

import java.util.Map;

import org.junit.Test;

/** Xiamen, Guangdong: each service against its site, from the invoice store. */
public class XiamenGuangdongSitesTest extends SiteTest {

	/** reCode, then the fields the services extract, joined by "|". */
	private static String got(ImageCheckResult r) {
		// Null fields print as "null", so a "null" slot in an expected string means the service
		// left that field unset; for example, the Xiamen local-tax result has no amount and so
		// ends in "|null".
		return r.getReCode() + "|" + r.getFpmc() + "|" + r.getFpzt() + "|" + r.getKjdwmc() + "|" + r.getKjdwnsrsbh() + "|"
				+ r.getKjje();
	}

	/**
	 * The remark is appended only when it is set, so a failure without one gives just the code and
	 * the message, as in the "error-no 非正常" case for an empty number.
	 */
	private static String failure(ImageCheckResult r) {
		return r.getReCode() + " " + r.getReMessage() + (r.getBz() == null ? "" : " " + r.getBz());
	}

	@Test
	public void xiamenLocalTax() throws Exception {
		InvoiceCheckServer s = new CheckXiaMenDSWLFPServiceImpl();
		// A genuine result carries the issuer's name and tax number but no amount, even though the
		// amount is sent as a query field.
		assertEquals("0|厦门市地方税务局通用机打发票|正常|厦门鹭江广告传媒有限公司|350203612345678|null", got(check(s, true,
				"preInvoiceCode", "235021470011", "preInvoceNum", "00352817", "preMoneySum", "1860")));
		// a page that names no invoice is no match
		assertEquals("error-infoerr 未查询到相符发票信息！", failure(check(s, true, "preInvoiceCode", "235021470011",
				"preInvoceNum", "00352817", "preMoneySum", "1861")));
		// This is the same query as the genuine case, so the captcha answer is the only
		// difference.
		assertEquals("error-codeerr 验证码不正确！", failure(check(s, false, "preInvoiceCode", "235021470011",
				"preInvoceNum", "00352817", "preMoneySum", "1860")));
	}

	/**
	 * The code, number, seller tax number and amount are fixed, and only the date and the captcha
	 * answer vary; the amount is sent with a yen sign and comes back as plain 8547.01.
	 */
	private static ImageCheckResult xiamenVat(boolean rightCaptcha, String date) throws Exception {
		return check(new CheckXiaMenZZSZYFPServiceImpl(), rightCaptcha, "preInvoiceCode", "3502143130", "preInvoceNum",
				"01562903", "preEntTaxNum", "350206705432198", "preMoneySum", "¥8547.01", "preInvoiceDate", date);
	}

	@Test
	public void xiamenStateTaxVat() throws Exception {
		ImageCheckResult genuine = xiamenVat(true, "2015-01-16");
		// This service fills the tax number and the amount but leaves the invoice name and the
		// issuer name null.
		assertEquals("0|null|正常|null|350206705432198|8547.01", got(genuine));
		// The remark echoes every query field, with the amount shown without its yen sign.
		assertEquals("发票代码：3502143130发票号码：01562903开票方纳税人识别号：350206705432198开票金额(不含税)：8547.01开票日期：2015-01-16",
				genuine.getBz());
		// A date one day off is enough to miss the invoice.
		assertEquals("error-infoerr 未查询到相符发票信息！", failure(xiamenVat(true, "2015-01-17")));
		// This site words a wrong captcha as expired rather than as incorrect.
		assertEquals("error-codeerr 验证码过期！", failure(xiamenVat(false, "2015-01-16")));
	}

	@Test
	public void xiamenStateTaxTaxi() throws Exception {
		InvoiceCheckServer s = new CheckXiaMenCZCFPServiceImpl();
		assertEquals("0|出租车发票|正常|厦门金鹭出租汽车有限公司|350206154012876|null",
				got(check(s, true, "preInvoiceCode", "135021470231", "preInvoceNum", "10298374")));
		// Number 10298375, one above the genuine number, is unknown to the site.
		assertEquals("error-infoerr 未查询到相符发票信息！",
				failure(check(s, true, "preInvoiceCode", "135021470231", "preInvoceNum", "10298375")));
		assertEquals("error-codeerr 验证码过期！",
				failure(check(s, false, "preInvoiceCode", "135021470231", "preInvoceNum", "10298374")));
	}

	@Test
	public void guangzhouLocalTax() throws Exception {
		// This class is fully qualified, as is the gdds class of the same simple name in
		// guangdongLocal, because the two cannot both be imported.
		InvoiceCheckServer s = new com.vallevan.check.fpyz.gd.gzds.Check44011ServiceImpl();
		// No wrong-captcha case is asserted for this service, and it leaves the tax number and the
		// amount null.
		assertEquals("0|广州市地方税务局通用机打发票|正常|广州天河城百货有限公司|null|null",
				got(check(s, true, "preInvoiceCode", "244011470101", "preInvoceNum", "03316587")));
		assertEquals("error-infoerr 无发票数据信息！",
				failure(check(s, true, "preInvoiceCode", "244011470101", "preInvoceNum", "03316588")));
	}

	/** Both state-tax services of app.gd-n-tax.gov.cn: a genuine invoice, an unknown one, a wrong captcha, no number. */
	private static void guangdongStateTax(InvoiceCheckServer s, String code, String number, String expected)
			throws Exception {
		assertEquals(expected, got(check(s, true, "preInvoiceCode", code, "preInvoceNum", number)));
		// Appending "1" makes a nine-digit number, e.g. 008734121, which the site does not know;
		// every failure from this site has the message 非正常, with the reason in the remark.
		assertEquals("error-no 非正常 查无此发票，请核对发票代码和发票号码",
				failure(check(s, true, "preInvoiceCode", code, "preInvoceNum", number + "1")));
		assertEquals("error-no 非正常 验证码错误", failure(check(s, false, "preInvoiceCode", code, "preInvoceNum", number)));
		// An empty number gets the 非正常 message with no remark, so the failure string stops after
		// the message.
		assertEquals("error-no 非正常", failure(check(s, true, "preInvoiceCode", code, "preInvoceNum", "")));
	}

	@Test
	public void guangzhouStateTax() throws Exception {
		guangdongStateTax(new GZGSCheck44011ServiceImpl(), "144011470221", "00873412",
				"0|广东省广州市国家税务局通用机打发票|正常|广州白云山海医药销售有限公司|440111190451234|null");
	}

	@Test
	public void guangdongStateTax() throws Exception {
		guangdongStateTax(new InvoiceCheckServiceGDGS_FPLXCX(), "4406143620", "02261745",
				"0|广东增值税普通发票|正常|佛山市顺德区华锐电器有限公司|440606617345892|null");
	}

	private static ImageCheckResult guangdongLocal(boolean rightCaptcha, String amount) throws Exception {
		return check(new com.vallevan.check.fpyz.gd.gdds.Check44011ServiceImpl(), rightCaptcha, "preInvoiceCode",
				"244061570210", "preInvoceNum", "00451287", "preMoneySum", amount);
	}

	@Test
	public void guangdongLocalTaxCountsChecks() throws Exception {
		// The site is sent 1200 and shows it as 1200.00.
		ImageCheckResult genuine = guangdongLocal(true, "1200");
		assertEquals("0|null|正常|佛山市禅城区恒通物业管理有限公司|440604738522197|1200.00", got(genuine));
		// Cxcs is a count the site returns with each check; querying the same invoice again, this
		// time as 1200.00, must raise it by exactly one, which also shows that both amount
		// spellings match.
		assertEquals(Integer.parseInt(genuine.getCxcs()) + 1, Integer.parseInt(guangdongLocal(true, "1200.00").getCxcs()));
		// 120 is a tenth of the real amount and finds no record.
		assertEquals("error-infoerr 无此发票记录！", failure(guangdongLocal(true, "120")));
		// the service has no captcha branch: the site's captcha error fails its parser
		assertEquals("error-other1", guangdongLocal(false, "1200").getReCode());
	}

	@Test
	public void shenzhenStateTax() throws Exception {
		InvoiceCheckServer s = new Check44031ServiceImpl();
		// Matching relies on the seller's tax number, and the service also reads the amount
		// 3560.00 from the site without being given it.
		assertEquals("0|深圳市国家税务局通用机打发票|正常|深圳市南山区科兴电子有限公司|440300279386154|3560.00", got(check(s, true,
				"preInvoiceCode", "144031470322", "preInvoceNum", "01187634", "preEntTaxNum", "440300279386154")));
		// Changing the last digit of the tax number yields the site's mismatch sentence, which
		// quotes the code, the number and the tax number that was sent.
		assertEquals("error-infoerr 发票代码144031470322、号码01187634与销货方识别号440300279386155不符，查无此发票", failure(check(s,
				true, "preInvoiceCode", "144031470322", "preInvoceNum", "01187634", "preEntTaxNum", "440300279386155")));
		assertEquals("error-codeerr 验证码不正确！", failure(check(s, false, "preInvoiceCode", "144031470322",
				"preInvoceNum", "01187634", "preEntTaxNum", "440300279386154")));
	}

	@Test
	public void theManualCheckScreenChecksAXiamenVatInvoice() throws Exception {
		// The code comes first, then field name and value pairs as for check; the returned rows
		// are read by the screen's Chinese labels.
		Map<String, String> rows = checkOnScreen("3502143130", "preInvoceNum", "01562903", "preEntTaxNum",
				"350206705432198", "preMoneySum", "8547.01", "preInvoiceDate", "2015-01-16");
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("350206705432198", rows.get("开票单位纳税人识别号"));
		// The screen shows the amount as sent, without a currency sign.
		assertEquals("8547.01", rows.get("开票金额"));
	}
}
