/*
 * Robolectric tests of the screens opened from SettingActivity's rows and from the index's huodong
 * button, run against AppServer's in-memory state. Each settings case goes through fromSettings,
 * which builds a fresh SettingActivity, clicks one row and returns the activity that click
 * started, so cases never share a screen. The feedback cases read AppServer.feedbacks() before and
 * after acting. That list is static, so it still holds the entries of every earlier test in the
 * same JVM.
 */
package com.vallevan.layout.fpyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.welrefen.login.lib.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.AppServer;

public class SettingsTest extends AppTest {

	@Test
	public void feedbackIsKeptWithTheUser() throws Exception {
		String phone = registered("secret1");
		logIn(phone, "secret1");
		// Only entries past this count belong to this test; with 3 already kept, the two new ones
		// are subList(3, 5), oldest first.
		int before = AppServer.feedbacks().size();
		for (String text : new String[] { "拍照太慢", "希望支持更多地区" }) {
			// A new feedback screen is opened for each text, since a successful send finishes the
			// previous one.
			FeedbackActivity feedback = fromSettings(R.id.rlFeedBack, FeedbackActivity.class);
			type(feedback, R.id.feed_content, text);
			// 提交成功 is the msg AppServer returns for phoneService_save, so this toast text comes
			// from the server's answer.
			assertEquals("提交成功", toastAfter(() -> click(feedback, R.id.btnOK)));
			assertTrue(feedback.isFinishing());
		}
		List<AppServer.Feedback> kept = AppServer.feedbacks().subList(before, before + 2);
		assertEquals(phone, kept.get(0).account());
		assertEquals("拍照太慢", kept.get(0).fields().get("txt"));
		assertEquals(phone, kept.get(1).account());
		assertEquals("希望支持更多地区", kept.get(1).fields().get("txt"));
		// The title is not typed on the screen, so this shows that the app itself posts it with
		// every feedback.
		assertEquals("发票鉴定APP用户意见反馈", kept.get(1).fields().get("title"));
	}

	@Test
	public void emptyOrRefusedFeedbackStaysOnTheScreen() throws Exception {
		int before = AppServer.feedbacks().size();
		FeedbackActivity feedback = fromSettings(R.id.rlFeedBack, FeedbackActivity.class);
		assertEquals("意见不能为空", toastAfter(() -> click(feedback, R.id.btnOK)));
		// AppServer's tokens map only holds 32-character hex keys, so this value makes it answer
		// token错误, and the screen must show 提交失败 and stay open.
		PreferenceUtils.setPrefString(feedback, "token", "not-a-token");
		type(feedback, R.id.feed_content, "无效登录");
		assertEquals("提交失败", toastAfter(() -> click(feedback, R.id.btnOK)));
		assertFalse(feedback.isFinishing());
		// Neither the empty submit nor the refused one adds an entry.
		assertEquals(before, AppServer.feedbacks().size());
	}

	@Test
	public void aboutShowsTheVersionName() throws Exception {
		AboutUsActivity about = fromSettings(R.id.rlAbout, AboutUsActivity.class);
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.tvVersionNum)).getText().toString());
	}

	@Test
	public void commonProblemsShowTheHelp() throws Exception {
		CommonProblemActivity problems = fromSettings(R.id.rlProblems, CommonProblemActivity.class);
		ArrayList<View> found = new ArrayList<View>();
		problems.getWindow().getDecorView().findViewsWithText(found, "有褶皱、模糊的发票", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}

	@Test
	public void huodongAsksTheDeviceUserToLogInAndOpensForAUser() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		IndexActivity index = awaitStarted(welcome, IndexActivity.class);
		click(index, R.id.huodong);
		// While signed in only as the device, the same button leads to LoginActivity instead.
		awaitStarted(index, LoginActivity.class);

		IndexActivity user = logIn(registered("secret1"), "secret1");
		click(user, R.id.huodong);
		LotteryActivity lottery = awaitStarted(user, LotteryActivity.class);
		assertEquals("活动", ((TextView) lottery.findViewById(R.id.title_center)).getText().toString());
		click(lottery, R.id.title_left);
		assertTrue(lottery.isFinishing());
	}

	private static <A extends Activity> A fromSettings(int row, Class<A> screen) throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting, row);
		return awaitStarted(setting, screen);
	}
}
