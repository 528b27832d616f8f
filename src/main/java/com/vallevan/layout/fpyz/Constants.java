/*
 * App-level helpers: the signing key and invoice URL, a login check, a stable device id, keyboard
 * hiding, background posting of check logs, and drawable-to-bitmap conversion. writeLog builds a
 * signed query with SignUtils and sends the form on the shared thread pool.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.welrefen.login.lib.http.CustomHttpUtil;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.ThreadPoolManager;

import com.vallevan.layout.fpyz.util.BitmapUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Constants {
	public static final boolean DEBUG = false;
	/** 签名密钥，与登录库相同 */
	public static final String PWD = cn.welrefen.login.lib.utils.Constants.KEY;
	public static final String SERVER_URL = "https://upload.service.example/fpcy/phone/invoiceService.tg";
	public static final String DETAIL_URL = SERVER_URL;

	// 设备标识单独保存，退出登录清除默认配置时不受影响
	private static final String DEVICE_PREFS = "device";
	private static final String DEVICE_ID = "device_id";

	/**
	 * 未登录（没有token）时打开登录页面
	 */
	public static void validateLogin(Activity activity, Class<?> loginClass) {
		// Only starts the login screen; the calling activity stays open.
		String token = GlobalFinalConstant.getToken(activity);
		if (token == null || token.length() == 0) {
			activity.startActivity(new Intent(activity, loginClass));
		}
	}

	/**
	 * 本机标识：ANDROID_ID，没有时为首次生成并保存的UUID
	 */
	public static synchronized String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// An empty ANDROID_ID is treated the same as a missing one.
		if (id != null && id.length() > 0) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS,
				Context.MODE_PRIVATE);
		id = prefs.getString(DEVICE_ID, null);
		// The UUID is made once and committed, and later calls return the stored value; the method
		// is synchronized so two concurrent first calls in the process cannot create two ids.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_ID, id).commit();
		}
		return id;
	}

	/**
	 * 隐藏软键盘
	 */
	public static void closeKeyword(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// Falls back to the decor view so the call still works when nothing has focus.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 后台提交查验日志，params 为表单内容
	 */
	public static void writeLog(String id, Context context,
			Map<String, String> params) {
		// The id parameter is left out when id is null.
		String query = "api=invoiceService_writeLog"
				+ (id != null ? "&id=" + id : "") + "&token="
				+ GlobalFinalConstant.getToken(context) + "&time="
				+ new Date().getTime() + "&version=1";
		query = SignUtils.sortRequestURl(query);
		// The sign is SignUtils.MD5 over the sorted query plus PWD.
		final String url = SERVER_URL + "?" + query + "&sign="
				+ SignUtils.MD5(query + PWD);
		// 复制一份，调用方之后还会修改 params
		final Map<String, Object> form = new HashMap<String, Object>(params);
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				// Failures are only logged, and the caller is never told.
				try {
					String result = CustomHttpUtil.postParams(url, form);
					Log.i("writeLog", result);
				} catch (Exception e) {
					Log.e("writeLog", "日志提交失败", e);
				}
			}
		});
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		return BitmapUtil.drawIntrinsic(drawable);
	}
}
