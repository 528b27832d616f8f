/*
 * Builds signed request URLs for the user and invoice interfaces. Callers pass "key=value"
 * strings. getUserURLArgsResult adds the login signkey and the device parameters where they apply.
 * getSignedURL then sorts the pairs by key, URL-encodes the values and appends an MD5 sign
 * computed over the unencoded string plus KEY. The class also holds shared user state and a task
 * executor.
 */
package cn.welrefen.login.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import cn.welrefen.login.lib.ContextApplication;

/**
 * 用户信息、接口地址与签名 URL 的拼装
 */
public class Constants {

	// 签名密钥（与 LoginParams 的 key 相同）
	public static final String KEY = "YOUR_SIGN_KEY";

	/**
	 * Base for USER_URL, INVOICE_URL and GlobalFinalConstant's phoneService URL.
	 */
	static final String SERVER = "https://upload.service.example/fpcy/phone/";
	static final String USER_URL = SERVER + "phoneUserService.tg";
	static final String INVOICE_URL = SERVER + "invoiceService.tg";

	// 列表等异步任务使用的有限线程池
	public static final Executor LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(7);

	/**
	 * Mutable static fields shared across the process; nothing here synchronizes access to them.
	 */
	public static class User {
		public static String USERNAME = "";
		public static String PASSWORD = "";
		public static int STATUS = 0;
		// 大陆手机号
		public static final String regPhone = "^1[3-9]\\d{9}$";
	}

	// 用户接口（phoneUserService）；登录与重置密码另带 LoginParams 的 signkey 及其设备参数
	public static String getUserURLArgsResult(String... args) {
		// Only login requests get their signkey added here; reset requests arrive with a signkey
		// already in args.
		if ("phoneUserService_login".equals(value(args, "api"))) {
			args = append(args, "signkey=" + LoginParams.get(ContextApplication.getContext())
					.getSignString(value(args, "account"), value(args, "password"), value(args, "time")));
		}
		// Any request that carries a signkey gets the five LoginParams device fields appended
		// before signing, so the sign covers them too.
		if (value(args, "signkey") != null) {
			args = append(args, "aid=" + LoginParams.aid, "sid=" + LoginParams.sid, "facility_id="
					+ LoginParams.facility_id, "facility_type=" + LoginParams.facility_type, "ip=" + LoginParams.ip);
		}
		return getSignedURL(USER_URL, args);
	}

	private static String value(String[] args, String name) {
		for (String pair : args) {
			if (key(pair).equals(name)) {
				// The first matching key wins. Math.min keeps the substring in range for a bare
				// key with no '='; for example, "time=5" gives "5" and "time" gives "".
				return pair.substring(Math.min(pair.length(), name.length() + 1));
			}
		}
		return null;
	}

	private static String[] append(String[] args, String... more) {
		// Returns a new array and leaves the caller's array untouched.
		String[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return all;
	}

	// 发票接口（invoiceService）
	public static String getURLArgsResult(String... args) {
		return getSignedURL(INVOICE_URL, args);
	}

	// 与 getURLArgsResult 相同的 URL，用于读取缓存
	public static String getRequestUrls(String... params) {
		return getURLArgsResult(params);
	}

	/**
	 * 参数 k=v 按键排序，sign = MD5(排序后的原始参数串 + KEY)，
	 * URL = base?排序后的参数（值 UTF-8 编码）&sign=sign
	 */
	static String getSignedURL(String base, String... args) {
		// Sorting a clone keeps the caller's array in its original order.
		String[] pairs = args.clone();
		// Only keys are compared, and Arrays.sort on objects is stable, so pairs with the same key
		// keep their input order.
		Arrays.sort(pairs, new Comparator<String>() {

			@Override
			public int compare(String a, String b) {
				return key(a).compareTo(key(b));
			}
		});
		StringBuilder raw = new StringBuilder();
		StringBuilder query = new StringBuilder();
		try {
			for (String pair : pairs) {
				String k = key(pair);
				// The value is everything after the first '='; a bare key gets an empty value.
				String v = pair.length() > k.length() ? pair.substring(k.length() + 1) : "";
				if (raw.length() > 0) {
					raw.append('&');
					query.append('&');
				}
				raw.append(k).append('=').append(v);
				// For example, "b=2" and "a=x y" give raw "a=x y&b=2" and query "a=x+y&b=2".
				query.append(k).append('=').append(URLEncoder.encode(v, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// The sign is computed over raw, the unencoded string, not over the encoded query.
		return base + "?" + query + "&sign=" + MD5.encode(raw + KEY);
	}

	private static String key(String pair) {
		int i = pair.indexOf('=');
		return i < 0 ? pair : pair.substring(0, i);
	}
}
