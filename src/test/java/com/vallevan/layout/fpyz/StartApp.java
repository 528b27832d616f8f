/*
 * Walks the app from WelcomeActivity through every activity it starts and builds each next one
 * from the started intent. The walk stops at the first screen that starts nothing within
 * idleAndNext's wait, and that screen is then dumped. idleAndNext runs the main looper and polls
 * for a started intent; printTexts and the PNG then read the same decor view. GraphicsMode NATIVE
 * is what makes draw produce real pixels rather than a blank bitmap.
 */
package com.vallevan.layout.fpyz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start (README): Robolectric as the host. Starts the stub server, launches the app from its
 * launcher activity, follows it to the screen it opens, prints that screen's texts and writes a PNG
 * of it to target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.useAsProxy();
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		for (Intent next; (next = idleAndNext(activity)) != null;) {
			// The started intent must name an explicit component; it is passed on so that the next
			// activity sees its extras.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getSimpleName());
		printTexts(screen);
		// Uses the size laid out by setup; a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/start.png");
	}

	/** The screen activity opens, waiting up to 10 s for its background work (the launcher's sign-in). */
	private static Intent idleAndNext(Activity activity) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			// Advances the paused main looper's clock by 5 s, so messages posted up to that far
			// ahead run on each pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// Taking the intent also removes it from the shadow's queue, so the same start is
			// never followed twice.
			Intent next = shadowOf(activity).getNextStartedActivity();
			// The deadline is wall-clock, which gives background threads real time to post their
			// results back.
			if (next != null || System.currentTimeMillis() > end) {
				return next;
			}
		}
	}

	private static void printTexts(View view) {
		// A hidden or gone view hides its whole subtree, so its children are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their texts are printed as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
