// Stand-in for Tencent's push SDK (no package of it is served): a notification that was shown,
// built by XGPushBaseReceiver from a NOTIFICATION_SHOWED broadcast.
package com.tencent.android.tpush;

public class XGPushShowedResult {
	private final String customContent;

	XGPushShowedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
