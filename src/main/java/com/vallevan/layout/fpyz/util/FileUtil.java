/*
 * Picks the base directory for app files: the external storage root while it is mounted
 * read-write, otherwise the app's private files directory from the login library's
 * ContextApplication.
 */
package com.vallevan.layout.fpyz.util;

import android.os.Environment;

import cn.welrefen.login.lib.ContextApplication;

public class FileUtil {

	/**
	 * 存储卡可用时为存储卡根目录，否则为应用的文件目录
	 */
	public static String getRootPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return ContextApplication.getContext().getFilesDir().getAbsolutePath();
	}
}
