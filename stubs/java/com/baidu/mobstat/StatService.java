// Stand-in for Baidu's analytics SDK (no package of it is served): the page-visit calls the
// screens make. Analytics is not rebuilt here, so each call deliberately does nothing.
package com.baidu.mobstat;

import android.app.Activity;

public class StatService {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(android.app.Fragment fragment) {
	}

	public static void onPause(android.app.Fragment fragment) {
	}

	public static void onResume(android.support.v4.app.Fragment fragment) {
	}

	public static void onPause(android.support.v4.app.Fragment fragment) {
	}
}
