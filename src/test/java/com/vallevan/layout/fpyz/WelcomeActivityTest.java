/*
 * Checks the first launch: WelcomeActivity signs in under the device id and opens IndexActivity
 * with its three-item grid.
 */
package com.vallevan.layout.fpyz;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.welrefen.login.lib.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTest {

	@Test
	public void startSignsInAsTheDeviceAndOpensTheIndex() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		IndexActivity index = awaitStarted(welcome, IndexActivity.class);
		assertEquals(Constants.getDeviceId(index), PreferenceUtils.getPrefString(index, "username", ""));
		// 32 is a UUID without its four dashes, the form AppServer's login uses for tokens.
		assertEquals(32, PreferenceUtils.getPrefString(index, "token", "").length());
		assertEquals(View.VISIBLE, index.findViewById(R.id.return_btn).getVisibility());

		GridView grid = (GridView) index.findViewById(R.id.index_item);
		String[] titles = { "拍照鉴定", "我要查证", "鉴定结果" };
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			// A null convertView makes the adapter build a fresh item view for each position.
			TextView text = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.ItemText);
			assertEquals(titles[i], text.getText().toString());
		}
	}
}
