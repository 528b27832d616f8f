/*
 * Wraps Android's error and info logging with a tag fixed at construction.
 */
package cn.welrefen.login.lib.utils;

import android.util.Log;

/**
 * 带固定 tag 的日志
 */
public class HLog {

	private String tag;

	public HLog(String tag) {
		this.tag = tag;
	}

	public HLog(Object obj) {
		// The tag is the simple class name of obj.
		this(obj.getClass().getSimpleName());
	}

	public void e(String msg) {
		// String.valueOf makes a null msg log as "null".
		Log.e(tag, String.valueOf(msg));
	}

	public void i(String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
