// Stand-in for Tencent's push SDK (no package of it is served): registration makes (once per
// install) and keeps a device token, and reports it to the app's own receiver as the push
// service would, with a REGISTER_RESULT broadcast (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

	public static synchronized void registerPush(Context context) {
		SharedPreferences prefs = XGPushConfig.prefs(context);
		String token = prefs.getString(XGPushConfig.KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(XGPushConfig.KEY_TOKEN, token).commit();
		}
		Intent intent = new Intent(XGPushBaseReceiver.ACTION_REGISTER_RESULT);
		intent.setPackage(context.getPackageName());
		intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token);
		context.sendBroadcast(intent);
	}
}
