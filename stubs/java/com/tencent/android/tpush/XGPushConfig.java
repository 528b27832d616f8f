// Stand-in for Tencent's push SDK (no package of it is served): the device token that
// XGPushManager.registerPush made for this install, kept in the app's own preferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
	static final String PREFS = "tpush_standin";
	static final String KEY_TOKEN = "token";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// "" until registerPush has run on this install
	public static String getToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, "");
	}
}
