/*
 * Base class for the site tests, giving two ways to check an invoice. check drives a service
 * directly: it calls getVlidateCode, then invoiceCheck on the same HTTPS client, with a
 * ScanRecordInfo filled by reflection from property/value pairs. validateScreen, checkOnScreen and
 * checkOn run a check through the app's manual-check screen under Robolectric instead. Both paths
 * type the captcha read from Captcha.last(), the one most recently issued, so the captcha must be
 * fetched just before it is typed. expect wraps check with reflective getter assertions, and f
 * turns varargs into an array that the tests edit in place.
 */
package com.vallevan.check.fpyz;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;
import com.vallevan.layout.fpyz.AppTest;
import com.vallevan.layout.fpyz.Constants;
import com.vallevan.layout.fpyz.HttpRequestUtil;
import com.vallevan.layout.fpyz.R;
import com.vallevan.layout.fpyz.SignUtils;
import com.vallevan.layout.fpyz.ValidateActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Captcha;

/** Checks through a service's own getVlidateCode/invoiceCheck against its site in the stub server. */
public abstract class SiteTest extends AppTest {

	/**
	 * Fetches the captcha as the check screen does, types it (or a wrong one), and checks the
	 * invoice given as ScanRecordInfo property/value pairs (e.g. "preInvoiceCode", "2110...").
	 */
	protected static ImageCheckResult check(InvoiceCheckServer service, boolean rightCaptcha, String... fields)
			throws Exception {
		// The captcha fetch and the check go out on this one client.
		HttpClient client = HttpRequestUtil.getHttpsClient();
		// Called before the captcha is read below so that Captcha.last() holds this request's
		// captcha.
		service.getVlidateCode(client);
		ScanRecordInfo info = new ScanRecordInfo();
		for (int i = 0; i < fields.length; i += 2) {
			// Each property name becomes a String setter by upper-casing its first letter, e.g.
			// preInvoceNum calls setPreInvoceNum. An unknown name throws NoSuchMethodException,
			// and an odd-length array fails on fields[i + 1].
			ScanRecordInfo.class.getMethod("set" + Character.toUpperCase(fields[i].charAt(0)) + fields[i].substring(1),
					String.class).invoke(info, fields[i + 1]);
		}
		// When no captcha has been issued, the right captcha is the empty string.
		String captcha = Captcha.last() == null ? "" : Captcha.last();
		// The wrong captcha is the right one reversed with 9 appended, one character longer, so it
		// cannot match: ab12 becomes 21ba9, and an empty captcha becomes 9.
		info.setCode(rightCaptcha ? captcha : new StringBuilder(captcha).reverse() + "9");
		return service.invoiceCheck(info, client);
	}

	/**
	 * Checks an invoice on the manual-check screen (ValidateActivity) as a logged-in user: the app's
	 * server names the code's service and fields (invoiceService_input), the fields (innerField,
	 * value pairs) and the captcha are typed in, and the result rows come back as label, content.
	 */
	protected static Map<String, String> checkOnScreen(String code, String... fields) throws Exception {
		// Opens the screen built from the form the app's server returns for this code.
		ValidateActivity screen = validateScreen(code);
		TableLayout form = (TableLayout) screen.findViewById(R.id.validateForm);
		// Each field name must be the tag of an EditText on the form; an unknown tag gives null
		// and a NullPointerException.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) form.findViewWithTag(fields[i])).setText(fields[i + 1]);
		}
		return checkOn(screen, true);
	}

	/** The manual-check screen for an invoice code, as a newly logged-in user opens it with its fields. */
	protected static ValidateActivity validateScreen(String code) throws Exception {
		// A newly registered user is logged in so that token() gives a token for the request
		// below.
		logIn(registered("secret1"), "secret1");
		// The time parameter makes each query different. The same sorted string is both signed and
		// sent, so the sign is the MD5 of exactly the query string with Constants.PWD appended.
		String query = SignUtils.sortRequestURl("api=invoiceService_input&preInvoiceCode=" + code
				+ "&version=1&token=" + token() + "&time=" + System.currentTimeMillis());
		// The response body, read as UTF-8, is passed unchanged to the screen as its layout extra,
		// together with the code as fpdm.
		String layout = EntityUtils.toString(HttpRequestUtil.sendGetRequest(Constants.SERVER_URL + "?" + query
				+ "&sign=" + SignUtils.MD5(query + Constants.PWD), null, null).getEntity(), "UTF-8");
		return Robolectric.buildActivity(ValidateActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ValidateActivity.class).putExtra("layout", layout).putExtra("fpdm", code)).setup().get();
	}

	/**
	 * On a check screen (ValidateActivity, PhoneValidateActivity, PhoneValidateNewActivity) with its
	 * fields filled: types the captcha it shows (or a wrong one), taps 查询, and gives the result rows
	 * as label, content.
	 */
	protected static Map<String, String> checkOn(Activity screen, boolean rightCaptcha) throws Exception {
		TableLayout form = (TableLayout) screen.findViewById(R.id.validateForm);
		// Waits until the query button has a click listener, since a click made before one is
		// attached would do nothing.
		await(() -> screen.findViewById(R.id.validate_button).hasOnClickListeners());
		// Screens without a yzm field are checked without typing a captcha.
		if (form.findViewWithTag("yzm") != null) {
			((EditText) form.findViewWithTag("yzm")).setText(rightCaptcha ? Captcha.last()
					: new StringBuilder(Captcha.last()).reverse() + "9");
		}
		click(screen, R.id.validate_button);
		TableLayout result = (TableLayout) screen.findViewById(R.id.validate_result);
		// Waits for the first result row, since the result arrives asynchronously after the click.
		await(() -> result.getChildCount() > 0);
		Map<String, String> rows = new LinkedHashMap<String, String>();
		// Rows are read from every other child, stepping by two. Labels are the map's keys, so a
		// repeated label keeps the last content, and the LinkedHashMap keeps screen order.
		for (int i = 0; i < result.getChildCount(); i += 2) {
			ViewGroup row = (ViewGroup) result.getChildAt(i);
			rows.put(((TextView) row.findViewById(R.id.label)).getText().toString(),
					((TextView) row.findViewById(R.id.content)).getText().toString());
		}
		return rows;
	}

	/** Checks the invoice (fields as check() takes them) and asserts the result's getter/value pairs. */
	protected static void expect(InvoiceCheckServer service, boolean rightCaptcha, String[] fields, String... result)
			throws Exception {
		ImageCheckResult items = check(service, rightCaptcha, fields);
		for (int i = 0; i < result.length; i += 2) {
			// As in check, a result name becomes a getter by upper-casing its first letter, e.g.
			// kjdwmc calls getKjdwmc. An expected null asserts that the getter returns null.
			org.junit.Assert.assertEquals(result[i], result[i + 1], ImageCheckResult.class.getMethod("get"
					+ Character.toUpperCase(result[i].charAt(0)) + result[i].substring(1)).invoke(items));
		}
	}

	/**
	 * Returns the varargs array itself, so a test's later edits to it change what the next check
	 * sends.
	 */
	protected static String[] f(String... fields) {
		return fields;
	}
}
