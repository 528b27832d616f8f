/*
 * Reads and writes strings in the default SharedPreferences and clears a given preferences file.
 */
package cn.welrefen.login.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 默认偏好设置的读写
 */
public class PreferenceUtils {

	public static String getPrefString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		// commit writes synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * context is not used; only the given prefs are cleared.
	 */
	public static void clearPreference(Context context, SharedPreferences prefs) {
		prefs.edit().clear().commit();
	}
}
