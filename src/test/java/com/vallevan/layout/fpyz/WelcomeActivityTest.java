package com.vallevan.layout.fpyz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void startOpensTheIndexWithItsThreeItems() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());

		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		GridView grid = (GridView) index.findViewById(R.id.index_item);
		String[] titles = { "拍照鉴定", "我要查证", "鉴定结果" };
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			TextView text = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.ItemText);
			assertEquals(titles[i], text.getText().toString());
		}
	}
}
