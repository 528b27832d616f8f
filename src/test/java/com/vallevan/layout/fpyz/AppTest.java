package com.vallevan.layout.fpyz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.welrefen.login.lib.utils.GlobalFinalConstant;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Robolectric tests of the app against the stub server, started in-process as its proxy. All share
 * one sandbox, with real pixels (NATIVE graphics): IndexActivity loads the native library
 * detection_based_tracker, which a JVM binds to one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	private static int phones;

	@BeforeClass
	public static void startStubServer() throws Exception {
		StubServer.useAsProxy();
	}

	@Before
	public void forgetStaticLogin() {
		GlobalFinalConstant.token = null;
	}

	/** A phone number no test has used in this run. */
	protected static String newPhone() {
		return String.format("139%04d%04d", System.nanoTime() % 10000, ++phones);
	}

	/** Runs the main looper, waiting for background work, until check gives non-null (or true). */
	protected static <T> T await(Callable<T> check) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			T value = check.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		throw new AssertionError("timed out");
	}

	/** The toast that an action shows, at once or after background work. */
	protected static String toastAfter(Runnable action) throws Exception {
		ShadowToast.reset();
		action.run();
		return await(() -> ShadowToast.getTextOfLatestToast());
	}

	/** Waits until activity starts another one, and starts it. */
	protected static <A extends Activity> A awaitStarted(Activity activity, Class<A> type) throws Exception {
		Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
		org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}
}
