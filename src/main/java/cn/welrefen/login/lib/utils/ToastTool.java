/*
 * Picks the toast length from a millisecond value: 3000 gives LENGTH_LONG, and 2000 gives
 * LENGTH_SHORT.
 */
package cn.welrefen.login.lib.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastTool {

	// duration 为毫秒，超过两秒用长提示
	public static Toast makeText(Context context, String text, int duration) {
		return Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}
}
