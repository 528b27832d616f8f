/*
 * Runs the result-list screens against a stub server. The private helpers create records on the
 * server the way the app's own flows do: checked logs a BJDS check, uploaded sends a signed photo
 * upload, and listed reads one page of the list API. Each test therefore first waits until the
 * server holds the expected counts, and only then opens a screen. tab, rows, row, state and table
 * read the screen's fragments, adapters and result tables, while pull drives the pull-to-refresh
 * list with touch events.
 */
package com.vallevan.layout.fpyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.welrefen.login.lib.activity.UserLoginActivity;
import cn.welrefen.login.lib.json.DataDao;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.PreferenceUtils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vallevan.check.fpyz.SiteTest;
import com.vallevan.check.fpyz.bj.InvoiceCheckServerBJDS;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.layout.fpyz.adapter.CommonListAdapter;
import com.vallevan.layout.fpyz.util.UploadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Captcha;
import stubserver.StubServer;

/** 鉴定结果: the two tabs of records, their details, re-checks and retakes, and ResultActivity. */
public class ResultListTest extends SiteTest {

	@Test
	public void bothTabsPageToTheEndShowADetailAndAWrongCaptchaIsCheckedAgain() throws Exception {
		logIn(registered("secret1"), "secret1");
		// Nine checks with the right captcha and one with a wrong one become processed records
		// (status 1), and the two uploads after them wait as status 0.
		for (int i = 0; i < 8; i++) {
			checked("00123456", true);
		}
		checked("00123457", true);
		checked("00123456", false);
		uploaded("211001470012");
		uploaded("");
		await(() -> listed(0, 1) == 2);
		// Processing the uploads moves both to status 1, making 12 processed records; the eleven
		// uploads that follow all wait.
		StubServer.start(0).appServer().processUploads();
		for (int i = 0; i < 11; i++) {
			uploaded("");
		}
		// These counts fix the page size: 12 processed records leave 2 on page 2 and 11 waiting
		// ones leave 1, so a page holds 10.
		await(() -> listed(1, 2) == 2 && listed(0, 2) == 1);

		InvoiceIndentifyResultActivity screen = Robolectric.buildActivity(InvoiceIndentifyResultActivity.class).setup().get();
		PullToRefreshListView done = tab(screen, IdentifyedFragment.class);
		PullToRefreshListView waiting = tab(screen, IdentifyFragment.class);
		// Each tab first shows 10 rows; a pull from the end adds page 2, and a further pull finds
		// nothing more and toasts instead.
		for (PullToRefreshListView tab : new PullToRefreshListView[] { done, waiting }) {
			await(() -> rows(tab) != null && rows(tab).getCount() == 10);
			pull(tab, true);
			await(() -> rows(tab).getCount() > 10);
			assertEquals("没有更多数据", toastAfter(() -> pull(tab, true)));
		}
		assertEquals(12, rows(done).getCount());
		assertEquals(11, rows(waiting).getCount());
		// The TreeSet drops repeated labels and sorts them, so the expected string lists each
		// distinct row state once; the empty entry is a row with both labels hidden.
		TreeSet<String> states = new TreeSet<String>();
		for (int i = 0; i < 12; i++) {
			states.add(state(rows(done).getView(i, null, done.getRefreshableView())));
		}
		assertEquals("[, 假 重新鉴定, 未识别 重新拍照, 未识别 重新鉴定, 验证码错误 重新鉴定]", states.toString());
		// A pull from the top reloads only the first page, so the 12 rows drop back to 10.
		pull(done, false);
		await(() -> rows(done).getCount() == 10);

		// The item position is one more than the adapter index because the list puts a header row
		// before the adapter's rows.
		done.getRefreshableView().performItemClick(null, 1 + row(done, "checkStatus", "正常"), 0);
		ProjectDetailsActivity detail = awaitStarted(screen, ProjectDetailsActivity.class);
		Map<String, String> fields = table(detail, R.id.detail_validate_title);
		assertEquals("00123456", fields.get("发票号码"));
		assertEquals("北京华联餐饮有限公司", fields.get("购票单位"));
		assertTrue(fields.get("鉴定时间").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("268.00", table(detail, R.id.detail_validate_result).get("开票金额"));

		// The wrong-captcha record is found by its note and then tracked by id, since a re-check
		// can change its place in the list.
		int wrong = row(done, "bz", "验证码不正确！");
		String id = rows(done).getItem(wrong).get("id").toString();
		rows(done).getView(wrong, null, done.getRefreshableView()).findViewById(R.id.tvEnjoyNum).performClick();
		PhoneValidateActivity recheck = awaitStarted(screen, PhoneValidateActivity.class);
		TableLayout form = (TableLayout) recheck.findViewById(R.id.validateForm);
		assertEquals("00123456", ((EditText) form.findViewWithTag("preInvoceNum")).getText().toString());
		// The captcha field appears in the form only after a delay, so it is awaited before
		// Captcha.last(), the stub's latest captcha, is typed in.
		await(() -> form.findViewWithTag("yzm") != null);
		((EditText) form.findViewWithTag("yzm")).setText(Captcha.last());
		click(recheck, R.id.validate_button);
		assertEquals("正常", await(() -> table(recheck, R.id.validate_result).get("发票状态")));
		// Each try reloads the first page and waits two seconds. The record with the same id must
		// turn 正常, and the count check below shows that no new record was added.
		await(() -> {
			pull(done, false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return "正常".equals(rows(done).getItem(row(done, "id", id)).get("checkStatus"));
		});
		assertEquals(12, listed(1, 1) + listed(1, 2));
	}

	@Test
	public void withoutTokenTheLoginOpensAndAFailedLoadSaysSo() throws Exception {
		// With no token stored, opening the list sends the user to LoginActivity.
		Activity screen = Robolectric.buildActivity(InvoiceIndentifyResultActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(),
				await(() -> shadowOf(screen).getNextStartedActivity()).getComponent().getClassName());

		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "token", "expired");
		Activity expired = Robolectric.buildActivity(InvoiceIndentifyResultActivity.class).setup().get();
		await(() -> ShadowToast.shownToastCount() >= 4); // two for each tab
		assertTrue(ShadowToast.showedToast("登录超时，请重新登录") && ShadowToast.showedToast("获取数据失败"));
		assertEquals(UserLoginActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());

		ShadowToast.reset();
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(InvoiceIndentifyResultActivity.class).setup();
		await(() -> ShadowToast.shownToastCount() >= 4);
		assertTrue(ShadowToast.showedToast("网络连接失败") && ShadowToast.showedToast("获取数据失败"));
	}

	@Test
	public void theFirstSwitchToATabLoadsItAndAPullReloadsIt() throws Exception {
		logIn(registered("secret1"), "secret1");
		uploaded("");
		await(() -> listed(0, 1) == 1);
		InvoiceIndentifyResultActivity screen = Robolectric.buildActivity(InvoiceIndentifyResultActivity.class).setup().get();
		PullToRefreshListView waiting = tab(screen, IdentifyFragment.class);
		// The second tab's list is filled before it is ever shown, so the later switch is a
		// reload, seen in the count rising from 1 to 2.
		await(() -> rows(waiting) != null && rows(waiting).getCount() == 1); // loaded beside the first tab
		uploaded("");
		await(() -> listed(0, 1) == 2);
		click(screen, 2); // 未鉴定
		// Waiting for the refresh to end as well makes sure the switch's load finished, not just
		// that some rows arrived.
		await(() -> rows(waiting).getCount() == 2 && !waiting.isRefreshing());
		uploaded("");
		await(() -> listed(0, 1) == 3);
		pull(waiting, false);
		await(() -> rows(waiting).getCount() == 3);
	}

	@Test
	public void aTabThatEmptiesShowsNoRowsAndNoFailure() throws Exception {
		logIn(registered("secret1"), "secret1");
		uploaded("");
		uploaded("");
		await(() -> listed(0, 1) == 2);
		InvoiceIndentifyResultActivity screen = Robolectric.buildActivity(InvoiceIndentifyResultActivity.class).setup().get();
		PullToRefreshListView done = tab(screen, IdentifyedFragment.class);
		PullToRefreshListView waiting = tab(screen, IdentifyFragment.class);
		await(() -> rows(done) != null && rows(waiting) != null && rows(waiting).getCount() == 2);
		StubServer.start(0).appServer().processUploads();
		pull(waiting, false);
		// After processing, the waiting tab reloads to zero rows, and an empty page must not be
		// reported as a failed load.
		await(() -> rows(waiting).getCount() == 0 && !waiting.isRefreshing());
		assertFalse(ShadowToast.showedToast("获取数据失败"));
		assertEquals("没有更多数据", toastAfter(() -> pull(waiting, true)));
		pull(done, false);
		await(() -> rows(done).getCount() == 2);
	}

	@Test
	public void anUnreadUploadShowsItsDetailAndItsRetakeOpensTheCamera() throws Exception {
		IndexActivity index = logIn(registered("secret1"), "secret1");
		uploaded("");
		await(() -> listed(0, 1) == 1);
		// The stub's control endpoint is called directly, with no proxy, so the pending upload is
		// processed on the server side.
		HttpURLConnection control = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.start(0).port
				+ "/_stub/process").openConnection(Proxy.NO_PROXY);
		assertEquals(200, control.getResponseCode());
		((GridView) index.findViewById(R.id.index_item)).performItemClick(null, 2, 2);
		InvoiceIndentifyResultActivity screen = awaitStarted(index, InvoiceIndentifyResultActivity.class);
		PullToRefreshListView done = tab(screen, IdentifyedFragment.class);
		await(() -> rows(done) != null && rows(done).getCount() == 1);
		done.getRefreshableView().performItemClick(null, 1, 0);
		ProjectDetailsActivity detail = awaitStarted(screen, ProjectDetailsActivity.class);
		assertEquals("", table(detail, R.id.detail_validate_result).get("发票代码"));
		assertTrue(table(detail, R.id.detail_validate_title).containsKey("鉴定时间"));
		View retake = rows(done).getView(0, null, done.getRefreshableView()).findViewById(R.id.tvEnjoyNum);
		assertEquals("重新拍照", ((TextView) retake).getText().toString());
		// Retaking finishes the list with a result; the home screen receives it by hand and
		// answers by starting the capture screen.
		retake.performClick();
		assertTrue(screen.isFinishing());
		shadowOf(index).receiveResult(new Intent(index, InvoiceIndentifyResultActivity.class),
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(CaptureActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDetailThatComesAfterTheListIsLeftOpensNothing() throws Exception {
		logIn(registered("secret1"), "secret1");
		checked("00123456", true);
		await(() -> listed(1, 1) == 1);
		ActivityController<InvoiceIndentifyResultActivity> screen = Robolectric
				.buildActivity(InvoiceIndentifyResultActivity.class).setup();
		PullToRefreshListView done = tab(screen.get(), IdentifyedFragment.class);
		await(() -> rows(done) != null && rows(done).getCount() == 1);
		done.getRefreshableView().performItemClick(null, 1, 0);
		// The screen is torn down while the detail request is still queued, so its reply arrives
		// after the activity is gone.
		screen.pause().stop().destroy();
		FutureTask<Void> detailAsked = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(detailAsked); // runs after the detail request
		// get blocks until the marker task has run, which on the serial executor means the detail
		// request queued before it has finished; idling then delivers that request's reply on the
		// main thread.
		detailAsked.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
	}

	@Test
	public void resultActivityListsTheCheckedAndLogsOut() throws Exception {
		logIn(registered("secret1"), "secret1");
		checked("00123456", true);
		await(() -> listed(1, 1) == 1);
		ResultActivity screen = Robolectric.buildActivity(ResultActivity.class).setup().get();
		assertEquals("设置", ((TextView) screen.findViewById(R.id.title_center)).getText().toString());
		PullToRefreshListView done = tab(screen, IdentifyedFragment.class);
		await(() -> rows(done) != null && rows(done).getCount() == 1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogout).getVisibility());
		click(screen, R.id.btnLogout);
		awaitStarted(screen, LoginActivity.class);
		// Logging out leaves the stored token as an empty string.
		assertEquals("", token());
	}

	/** Checks the store's invoice through the BJDS service and logs it as the check screens do. */
	private static void checked(String number, boolean rightCaptcha) throws Exception {
		// Field names and values in pairs; the same array feeds the check and, below, the logged
		// parameters.
		String[] inputs = { "preInvoiceCode", "211001470012", "preInvoceNum", number, "authCode", "987654" };
		ImageCheckResult result = check(new InvoiceCheckServerBJDS(), rightCaptcha, inputs);
		// The check's result map is copied first, so the input pairs written over it win on any
		// shared key.
		Map<String, String> params = new HashMap<String, String>(result.getResulMap());
		for (int i = 0; i < inputs.length; i += 2) {
			params.put(inputs[i], inputs[i + 1]);
		}
		Constants.writeLog(null, RuntimeEnvironment.getApplication(), params);
	}

	/** Uploads a photo showing text as the photo check (ShowPicFragment) does. */
	private static void uploaded(String text) throws Exception {
		// A white 640x120 JPEG with the text drawn at 48 px; an empty text gives a blank page.
		Bitmap image = Bitmap.createBitmap(640, 120, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setTextSize(48);
		canvas.drawText(text, 20, 80, paint);
		File file = File.createTempFile("invoice", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The query is put in the order sortRequestURl gives, and the sign is the MD5 of that
		// exact string with Constants.PWD appended, so the two strings must stay in step.
		String query = SignUtils.sortRequestURl("api=invoiceService_submitImage&RemoteFile=" + file.getName()
				+ "&version=1&token=" + token() + "&time=" + System.currentTimeMillis());
		UploadUtil.getInstance().setOnUploadProcessListener(null);
		UploadUtil.getInstance().uploadFile(file, "Filedata", "https://upload.service.example/fpcy/phone/submitImagePhone.tg?"
				+ query + "&sign=" + SignUtils.MD5(query + Constants.PWD), null);
	}

	/** How many records a page of the list holds (status 1 processed, 0 not), asked as the tabs ask. */
	private static int listed(int status, int page) throws Exception {
		Map<String, Object> json = DataDao.getInstance(RuntimeEnvironment.getApplication()).getmapperJsons(
				GlobalFinalConstant.getInvoiceRecordURLArgsResult("api=invoiceService_list", "time="
						+ System.currentTimeMillis(), "token=" + token(), "version=1", "page=" + page, "status=" + status),
				false, false, false, false, null);
		// The number of entries in the reply's data array; for 12 records on page 2 that is 2.
		return ((List<?>) json.get("data")).size();
	}

	private static PullToRefreshListView tab(FragmentActivity screen, Class<?> type) throws Exception {
		// A fragment has no view until it is laid out, so the lambda returns null until a fragment
		// of the asked type has one.
		return await(() -> {
			for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(f) && f.getView() != null) {
					return (PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_listview);
				}
			}
			return null;
		});
	}

	private static CommonListAdapter rows(PullToRefreshListView tab) {
		// The list wraps its adapter to add header and footer views; with no adapter set yet, null
		// is returned, which the callers wait past.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) tab.getRefreshableView().getAdapter();
		return adapter == null ? null : (CommonListAdapter) adapter.getWrappedAdapter();
	}

	/** The index of the first row whose field has value. */
	private static int row(PullToRefreshListView tab, String field, String value) {
		// Searches by adapter index from 0, not by list position, and stops at the first match.
		int i = 0;
		while (!value.equals(rows(tab).getItem(i).get(field))) {
			i++;
		}
		return i;
	}

	/** The state labels a row shows (empty when hidden). */
	private static String state(View row) {
		TextView one = (TextView) row.findViewById(R.id.tvCommentNum);
		TextView two = (TextView) row.findViewById(R.id.tvEnjoyNum);
		// Visible labels are joined with a space after the first: both shown gives 未识别 重新拍照, and
		// both hidden gives the empty string.
		return (one.getVisibility() == View.VISIBLE ? one.getText() + " " : "")
				+ (two.getVisibility() == View.VISIBLE ? two.getText() : "");
	}

	/** Drags the list down from its top or up from its end, far enough to refresh. */
	private static void pull(PullToRefreshListView view, boolean up) {
		ListView list = view.getRefreshableView();
		// Up selects the second-to-last row so the list sits at its end, and down selects the
		// first row so it sits at its top; the one-second idle lets that scroll settle before the
		// drag.
		list.setSelection(up ? list.getCount() - 2 : 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		// Sixty moves of 10 px drag 600 px from the middle, upward to load more and downward to
		// reload, all within 61 ms of event time.
		float x = view.getWidth() / 2, y = view.getHeight() / 2, step = up ? -10 : 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 60; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 61, MotionEvent.ACTION_UP, x, y + step * 60, 0));
	}

	/** The label and content of each result row of a table. */
	private static Map<String, String> table(Activity screen, int id) {
		TableLayout table = (TableLayout) screen.findViewById(id);
		Map<String, String> rows = new LinkedHashMap<String, String>();
		// Only every second child is read as a label-and-content row, and the LinkedHashMap keeps
		// the rows in table order.
		for (int i = 0; i < table.getChildCount(); i += 2) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			rows.put(((TextView) row.findViewById(R.id.label)).getText().toString(),
					((TextView) row.findViewById(R.id.content)).getText().toString());
		}
		return rows;
	}
}
