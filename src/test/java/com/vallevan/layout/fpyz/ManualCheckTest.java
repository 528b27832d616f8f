/*
 * Runs the photo-check flow end to end. A test logs in, opens the capture screen, answers its
 * camera request with an invoice photo drawn here, and swipes over each printed value on the crop
 * screen so that OCR fills the field. The new crop screen confirms only the code and takes the
 * number and password by further swipes, while the old one asks for each read value to be
 * confirmed. Both end on a check screen whose fields are found by tag and which checkOn submits,
 * and the stored record is then fetched through the app's list call.
 */
package com.vallevan.layout.fpyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.welrefen.login.lib.http.CustomHttpUtil;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;

import com.vallevan.check.fpyz.SiteTest;
import com.vallevan.layout.fpyz.camera.ActivityCapture;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * 我要查证: a photo of a Beijing local-tax invoice through the camera, its fields smeared and read
 * by OCR, checked on BJDS's site, and the check kept by the app's server. The photos are drawn
 * here (native graphics, robolectric.properties).
 */
@Config(qualifiers = "xxhdpi") // a phone's screen: the smeared crop keeps the printed digits legible
public class ManualCheckTest extends SiteTest {
	/** The photo's size, and the baselines and left edge of the code, number and password. */
	private static final int WIDTH = 960, HEIGHT = 640, LEFT = 60;
	/**
	 * Each label is drawn 70 pixels above its value's baseline.
	 */
	private static final int[] LINES = { 240, 380, 520 };

	@Test
	public void newPathReadsEveryFieldByOcrAndFindsTheGenuineInvoice() throws Exception {
		IndexActivity index = logIn(registered("secret1"), "secret1");
		((GridView) index.findViewById(R.id.index_item)).performItemClick(null, 1, 1);
		String[] invoice = { "211001470012", "00123456", "987654" };
		// Item 1 of the index grid has just opened the capture screen, which awaitStarted builds
		// before the photo is returned.
		ShowPicNewActivity crop = photograph(awaitStarted(index, ActivityCapture.class), ShowPicNewActivity.class,
				invoice);
		// Only the code is read and confirmed on this screen; after sureButton, the notice changes
		// to ask for the number.
		assertEquals(invoice[0], smearAndRead(crop, invoice, 0));
		click(crop, R.id.sureButton);
		TextView notice = (TextView) crop.findViewById(R.id.noticeInput);
		await(() -> notice.getText().toString().equals("请手滑选取发票号码"));
		// The number and the password are cropped without confirmation, and the second crop leads
		// on to the check screen.
		smear(crop, invoice, 1);
		click(crop, R.id.cropbutton);
		smear(crop, invoice, 2);
		click(crop, R.id.cropbutton);

		PhoneValidateNewActivity check = awaitStarted(crop, PhoneValidateNewActivity.class);
		View form = check.findViewById(R.id.validateForm);
		// The form fills the OCR values asynchronously, so the test waits until the last fields
		// are present before comparing all three.
		await(() -> text(form, "authCode").length() > 0 && text(form, "preInvoceNum").length() > 0);
		assertEquals(invoice[0] + invoice[1] + invoice[2],
				text(form, "preInvoiceCode") + text(form, "preInvoceNum") + text(form, "authCode"));
		Map<String, String> rows = checkOn(check, true);
		assertEquals("正常", rows.get("发票状态"));
		assertEquals("北京华联餐饮有限公司", rows.get("开票单位名称"));
		assertEquals("268.00", rows.get("开票金额"));
		// The server's record appears only after the check is stored, so checked is polled until
		// it finds the code.
		assertEquals("正常", await(() -> checked(invoice[0])).getString("checkStatus"));
	}

	@Test
	public void oldPathConfirmsEachFieldAndAnInvoiceTheTaxOfficeLacksDoesNotMatch() throws Exception {
		logIn(registered("secret1"), "secret1");
		// The tax office does not know this code and number, so the check status is 非正常.
		String[] invoice = { "211001570056", "07654321", "246810" };
		ShowPicActivity crop = photograph(Robolectric.buildActivity(ActivityCapture.class).setup().get(),
				ShowPicActivity.class, invoice);
		TextView notice = (TextView) crop.findViewById(R.id.noticeInput);
		String[] prompts = { "请手滑选取发票号码", "请手滑选取发票密码" };
		// Each of the three values is smeared, read and confirmed in turn; after the first two,
		// the notice prompts for the next field, and the third confirmation opens the check
		// screen.
		for (int i = 0; i < 3; i++) {
			assertEquals(invoice[i], smearAndRead(crop, invoice, i));
			click(crop, R.id.sureButton);
			if (i < 2) {
				String next = prompts[i];
				await(() -> notice.getText().toString().equals(next));
			}
		}
		PhoneValidateActivity check = awaitStarted(crop, PhoneValidateActivity.class);
		assertEquals("非正常", checkOn(check, true).get("发票状态"));
		JSONObject record = await(() -> checked(invoice[0]));
		assertEquals("非正常", record.getString("checkStatus"));
		// The record's remark holds the site's mismatch message.
		assertEquals("此发票与北京市地方税务局后台数据信息不符!", record.getString("bz"));
	}

	@Test
	public void theCheckScreenAsksForEmptyFieldsAndTheCaptchaAndShowsAWrongOne() throws Exception {
		ValidateActivity screen = validateScreen("211001470012");
		View form = screen.findViewById(R.id.validateForm);
		// The captcha field, tagged yzm, appears once the captcha has loaded, and the checks below
		// need it.
		await(() -> form.findViewWithTag("yzm") != null);
		assertEquals("发票号码不能为空", toastAfter(() -> click(screen, R.id.validate_button)));
		((EditText) form.findViewWithTag("preInvoceNum")).setText("00123456");
		((EditText) form.findViewWithTag("authCode")).setText("987654");
		// This check is reached only after the number and password are set, since an empty number
		// is reported first.
		assertEquals("验证码不能为空", toastAfter(() -> click(screen, R.id.validate_button)));
		// A wrong captcha gives a single row whose label is the error text and whose value is
		// empty.
		assertEquals("", checkOn(screen, false).get("错误结果:验证码不正确！"));
	}

	@Test
	public void aSmearOffThePicturesLeftEdgeAndBackKeepsTheEdge() throws Exception {
		logIn(registered("secret1"), "secret1");
		String[] invoice = { "211001470012", "00123456", "987654" };
		ShowPicActivity crop = photograph(Robolectric.buildActivity(ActivityCapture.class).setup().get(),
				ShowPicActivity.class, invoice);
		View view = crop.findViewById(R.id.showvcropView);
		// The view is drawn once, as a device would, so the photo is laid out before any touches
		// arrive.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// The photo's scale in the view is at most 1, so it is shrunk to fit but never enlarged.
		float scale = Math.min(1, Math.min(view.getWidth() / (float) WIDTH, view.getHeight() / (float) HEIGHT));
		// Unlike in smear, end is scaled here because it is used directly as a touch position; y
		// is 22 pixels above the baseline, within the digits.
		float y = (LINES[0] - 22) * scale, end = (LEFT + valuePaint().measureText(invoice[0])) * scale;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, end, y, 0));
		for (float x = end; x > -20; x -= 20) { // from the code's end to past the picture's left edge
			view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The swipe comes back to x 20, inside the picture, and the crop must still start at the
		// picture's edge and read the whole code.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 20, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 20, y, 0));
		click(crop, R.id.cropbutton);
		await(() -> crop.findViewById(R.id.sureLayout).getVisibility() == View.VISIBLE);
		assertEquals(invoice[0], ((EditText) crop.findViewById(R.id.cfpdm)).getText().toString());
	}

	@Test
	public void aCodeWithoutACheckServiceOpensItsScreenAndASubmitFailsPlainly() throws Exception {
		// A layout with only the code field, passed as the layout extra in the same way to each of
		// the three check screens.
		String layout = "{\"result\":\"T\",\"data\":[{\"innerField\":\"preInvoiceCode\",\"itemName\":\"发票代码\","
				+ "\"note\":\"请输入发票代码\",\"innerFieldValue\":\"211001470012\"}]}";
		for (Class<? extends Activity> type : List.of(ValidateActivity.class, PhoneValidateActivity.class,
				PhoneValidateNewActivity.class)) {
			Activity screen = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
					.putExtra("layout", layout).putExtra("fpdm", "211001470012")).setup().get();
			// The click listener is set only once setup finishes its background work, so the test
			// waits for it before clicking.
			await(() -> screen.findViewById(R.id.validate_button).hasOnClickListeners());
			// With no service for this code, the submit fails with the generic network toast and
			// leaves no progress dialog showing.
			assertEquals("网络异常！", toastAfter(() -> click(screen, R.id.validate_button)));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** Answers the camera that capture opened with a photo of the invoice; gives the screen it opens. */
	private static <A extends Activity> A photograph(ActivityCapture capture, Class<A> next, String[] values)
			throws Exception {
		Intent camera = shadowOf(capture).getNextStartedActivity();
		// The capture screen must have asked the camera for a photo, written into the file given
		// as EXTRA_OUTPUT.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.rgb(250, 248, 240));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(40);
		// The title sits at baseline 90, then each label and value at the baselines in LINES.
		canvas.drawText("北京市地方税务局通用机打发票", LEFT, 90, paint);
		String[] labels = { "发票代码", "发票号码", "发票密码" };
		for (int i = 0; i < 3; i++) {
			paint.setTextSize(30);
			canvas.drawText(labels[i], LEFT, LINES[i] - 70, paint);
			canvas.drawText(values[i], LEFT, LINES[i], valuePaint());
		}
		Uri file = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the JPEG where the camera would, then reports RESULT_OK with no data intent.
		try (FileOutputStream out = new FileOutputStream(file.getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
		return awaitStarted(capture, next);
	}

	/**
	 * Monospace 60-pixel digits, shared by drawing and swiping so that the measured widths match
	 * what was drawn.
	 */
	private static Paint valuePaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(60);
		return paint;
	}

	/** Smears the value on line i, crops it, and gives what OCR read from it once shown. */
	private static String smearAndRead(Activity crop, String[] values, int i) throws Exception {
		EditText read = (EditText) crop.findViewById(R.id.cfpdm);
		// Clearing the field first means a read that sets nothing returns empty instead of an
		// earlier value.
		read.setText("");
		smear(crop, values, i);
		click(crop, R.id.cropbutton);
		// sureLayout becomes visible once OCR has filled the field.
		await(() -> crop.findViewById(R.id.sureLayout).getVisibility() == View.VISIBLE);
		return read.getText().toString();
	}

	/** A finger smeared along the value on line i of the photo, as the crop screen shows it. */
	private static void smear(Activity crop, String[] values, int i) {
		View view = crop.findViewById(R.id.showvcropView);
		// the frame the user sees (a device has drawn it before any touch)
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// E.g. a 1080 by 1500 view gives min(1, 1.125, 2.34) = 1, so the photo stays at full size.
		float scale = Math.min(1, Math.min(view.getWidth() / (float) WIDTH, view.getHeight() / (float) HEIGHT));
		// end stays in photo pixels and is multiplied by scale only where it is used as a touch
		// position.
		float y = (LINES[i] - 22) * scale, end = LEFT + valuePaint().measureText(values[i]);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, LEFT * scale, y, 0));
		// Moves in 20-pixel photo steps, and the move after the loop ends exactly at the value's
		// right edge.
		for (float x = LEFT; x < end; x += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x * scale, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, end * scale, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, end * scale, y, 0));
	}

	private static String text(View form, String tag) {
		return ((TextView) form.findViewWithTag(tag)).getText().toString();
	}

	/** The user's checked record of the invoice code, from the app's own list call (invoiceService_list). */
	private static JSONObject checked(String code) throws Exception {
		// Lists the user's checked invoices (status=1, first page) with the current token and
		// returns the first whose code matches; a null result tells await that the record is not
		// there yet.
		JSONArray list = new JSONObject(CustomHttpUtil.getFromWebByHttpUrlConnection(GlobalFinalConstant
				.getInvoiceRecordURLArgsResult("api=invoiceService_list", "time=" + System.currentTimeMillis(),
						"token=" + token(), "version=1", "page=1", "status=1"))).getJSONArray("data");
		for (int i = 0; i < list.length(); i++) {
			if (code.equals(list.getJSONObject(i).optString("preInvoiceCode"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}
}
