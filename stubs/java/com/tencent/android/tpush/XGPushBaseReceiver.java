// Stand-in for Tencent's push SDK receiver (no package of it is served). The app's receiver
// (declared in the manifest) extends it; onReceive turns these broadcasts into the callbacks.
// XGPushManager.registerPush sends the first itself; the others stand for the push service and a
// test sends them, addressed to the app's package (Intent.setPackage), with these extras:
//   com.tencent.android.tpush.action.REGISTER_RESULT      errorCode (int), token (String)
//   com.tencent.android.tpush.action.UNREGISTER_RESULT    errorCode
//   com.tencent.android.tpush.action.SET_TAG_RESULT       errorCode, tag (String)
//   com.tencent.android.tpush.action.DELETE_TAG_RESULT    errorCode, tag
//   com.tencent.android.tpush.action.TEXT_MESSAGE         title, content, customContent (String)
//   com.tencent.android.tpush.action.NOTIFICATION_CLICKED actionType (long; any number type is read)
//   com.tencent.android.tpush.action.NOTIFICATION_SHOWED  customContent
// A missing errorCode means 0 (success). The receiver's intent-filter must list these actions.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTER_RESULT = "com.tencent.android.tpush.action.REGISTER_RESULT";
	public static final String ACTION_UNREGISTER_RESULT = "com.tencent.android.tpush.action.UNREGISTER_RESULT";
	public static final String ACTION_SET_TAG_RESULT = "com.tencent.android.tpush.action.SET_TAG_RESULT";
	public static final String ACTION_DELETE_TAG_RESULT = "com.tencent.android.tpush.action.DELETE_TAG_RESULT";
	public static final String ACTION_TEXT_MESSAGE = "com.tencent.android.tpush.action.TEXT_MESSAGE";
	public static final String ACTION_NOTIFICATION_CLICKED = "com.tencent.android.tpush.action.NOTIFICATION_CLICKED";
	public static final String ACTION_NOTIFICATION_SHOWED = "com.tencent.android.tpush.action.NOTIFICATION_SHOWED";
	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TAG = "tag";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "customContent";
	public static final String EXTRA_ACTION_TYPE = "actionType";

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tag);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
		String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
		if (ACTION_REGISTER_RESULT.equals(action)) {
			onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
		} else if (ACTION_UNREGISTER_RESULT.equals(action)) {
			onUnregisterResult(context, errorCode);
		} else if (ACTION_SET_TAG_RESULT.equals(action)) {
			onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
		} else if (ACTION_DELETE_TAG_RESULT.equals(action)) {
			onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
		} else if (ACTION_TEXT_MESSAGE.equals(action)) {
			onTextMessage(context, new XGPushTextMessage(
					intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT), customContent));
		} else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Bundle extras = intent.getExtras();
			Object type = extras == null ? null : extras.get(EXTRA_ACTION_TYPE);
			onNotifactionClickedResult(context, new XGPushClickedResult(
					type instanceof Number ? ((Number) type).longValue() : 0L));
		} else if (ACTION_NOTIFICATION_SHOWED.equals(action)) {
			onNotifactionShowedResult(context, new XGPushShowedResult(customContent));
		}
	}
}
