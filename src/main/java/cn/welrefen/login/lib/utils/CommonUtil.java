/*
 * Small device and app queries: the version name, the screen width, dp-to-pixel conversion and the
 * external storage state.
 */
package cn.welrefen.login.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

public class CommonUtil {

	// 应用版本名
	public static String getAppInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns an empty string when the package is not found.
			return "";
		}
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel; for example, 7
		// dp at density 1.5 gives 10.5 + 0.5 = 11.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean sdCardIsAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
