/*
 * Robolectric tests of how the app reacts to push broadcasts. Each test sends a broadcast to the
 * app's own package, runs the main looper, and then checks either the broadcasts recorded by the
 * shadow application or the next activity started. startApp builds the welcome screen first, which
 * gives the single registration the first test counts. Failed registrations are retried only while
 * the active network is connected, message and click broadcasts open the result screen in detail
 * mode, and a shown notification sends SEND_PUSH only when the named activity is on top.
 */
package com.vallevan.check.service;

import static com.tencent.android.tpush.XGPushBaseReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.android.tpush.XGPushConfig;
import com.vallevan.layout.fpyz.InvoiceIndentifyResultActivity;
import com.vallevan.layout.fpyz.WelcomeActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startApp() {
		// Setting up the welcome activity starts registration, and idling the main looper delivers
		// its result broadcast before any test counts.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// sends one of the stand-in's broadcasts; returns the activity it started, if any
	private Intent send(Intent intent) {
		// Restricting the intent to the app's package delivers it only to the app's own receivers.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when nothing was started, which the click test relies on.
		return shadowOf(app).getNextStartedActivity();
	}

	private long sent(String action) {
		// Counts every recorded broadcast with this action, including those the test itself sent,
		// so the counts below include the injected failures.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	private static void assertResultScreen(Intent started) {
		assertEquals(InvoiceIndentifyResultActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("gotoDetail", false));
	}

	@Test
	public void failedRegistrationIsRetriedOnlyWhileOnline() {
		// the start registered once and its success (code 0) asked for no other
		assertEquals(1, sent(ACTION_REGISTER_RESULT));
		// A token has been stored after the successful start.
		assertNotEquals("", XGPushConfig.getToken(app));
		send(new Intent(ACTION_REGISTER_RESULT).putExtra(EXTRA_ERROR_CODE, 10004));
		assertEquals(3, sent(ACTION_REGISTER_RESULT)); // the failure and the retry's result
		NetworkInfo net = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// With the active network marked disconnected, the next failure gets no retry, and the
		// count rises only by the injected broadcast, from 3 to 4.
		shadowOf(net).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		send(new Intent(ACTION_REGISTER_RESULT).putExtra(EXTRA_ERROR_CODE, 10004));
		assertEquals(4, sent(ACTION_REGISTER_RESULT));
	}

	@Test
	public void textMessageOpensTheResultScreen() {
		assertResultScreen(send(new Intent(ACTION_TEXT_MESSAGE).putExtra(EXTRA_CONTENT, "done")));
	}

	@Test
	public void clickOpensTheResultScreenUnlessActionTypeIs2() {
		// The action type is a long extra: 1 opens the result screen, while 2 starts nothing.
		assertResultScreen(send(new Intent(ACTION_NOTIFICATION_CLICKED).putExtra(EXTRA_ACTION_TYPE, 1L)));
		assertNull(send(new Intent(ACTION_NOTIFICATION_CLICKED).putExtra(EXTRA_ACTION_TYPE, 2L)));
	}

	@Test
	public void shownNotificationSendsPushOnlyWhenTheNamedActivityIsOnTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The fake task list puts the welcome screen on top, which is not the activity that
		// SEND_PUSH requires.
		task.topActivity = task.baseActivity = new ComponentName(app, WelcomeActivity.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
		Intent shown = new Intent(ACTION_NOTIFICATION_SHOWED).putExtra(EXTRA_CUSTOM_CONTENT, "{\"id\":1}");
		send(shown);
		// Custom content that is not JSON must neither fail the receiver nor send anything.
		send(new Intent(ACTION_NOTIFICATION_SHOWED).putExtra(EXTRA_CUSTOM_CONTENT, "not json"));
		assertEquals(0, sent("SEND_PUSH"));
		// With the one named activity on top, the same JSON notification sends exactly one
		// SEND_PUSH broadcast.
		task.topActivity = task.baseActivity =
				new ComponentName("com.babacaijing.identify", "com.babacaijing.identify.activity.MainActivity");
		send(shown);
		assertEquals(1, sent("SEND_PUSH"));
	}
}
