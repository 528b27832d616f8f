/*
 * Caches the login token in a static field loaded lazily from the default preferences. It also
 * builds signed URLs for several interfaces through Constants.getSignedURL: four on the invoice
 * service and one on phoneService.
 */
package cn.welrefen.login.lib.utils;

import android.content.Context;

/**
 * 登录 token 缓存与各业务接口的签名 URL
 */
public class GlobalFinalConstant {

	// token 缓存，为空时从偏好设置读取
	public static String token;

	static final String PFJP_URL = Constants.SERVER + "phoneService.tg";

	public static String getToken(Context context) {
		// Preferences are read only while the cache is empty; once the cache is set, later changes
		// to the stored token go unseen until token is reset.
		if (token == null || token.length() == 0) {
			token = PreferenceUtils.getPrefString(context, "token", "");
		}
		return token;
	}

	public static String getDeleteURLArgsResult(String... args) {
		// Uses the same path and signing as Constants.getURLArgsResult.
		return Constants.getSignedURL(Constants.INVOICE_URL, args);
	}

	public static String getEnjoyURLArgsResult(String... args) {
		return Constants.getSignedURL(Constants.INVOICE_URL, args);
	}

	public static String getInvoiceRecordURLArgsResult(String... args) {
		return Constants.getSignedURL(Constants.INVOICE_URL, args);
	}

	public static String getSubjectListURLArgsResult(String... args) {
		return Constants.getSignedURL(Constants.INVOICE_URL, args);
	}

	public static String getPfjpURLArgsResult(String... args) {
		return Constants.getSignedURL(PFJP_URL, args);
	}
}
