// Stand-in for Tencent's push SDK (no package of it is served): the outcome of registerPush,
// built by XGPushBaseReceiver from a REGISTER_RESULT broadcast.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
	private final String token;

	XGPushRegisterResult(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult [token=" + token + "]";
	}
}
