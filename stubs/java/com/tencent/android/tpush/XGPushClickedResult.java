// Stand-in for Tencent's push SDK (no package of it is served): what a click on a push
// notification reports, built by XGPushBaseReceiver from a NOTIFICATION_CLICKED broadcast.
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private final long actionType;

	XGPushClickedResult(long actionType) {
		this.actionType = actionType;
	}

	public long getActionType() {
		return actionType;
	}
}
