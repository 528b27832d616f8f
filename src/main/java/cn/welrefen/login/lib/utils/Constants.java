package cn.welrefen.login.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 用户信息、接口地址与签名 URL 的拼装
 */
public class Constants {

	// 签名密钥（与 LoginParams 的 key 相同）
	public static final String KEY = "YOUR_SIGN_KEY";

	static final String SERVER = "https://upload.service.example/fpcy/phone/";
	static final String USER_URL = SERVER + "phoneUserService.tg";
	static final String INVOICE_URL = SERVER + "invoiceService.tg";

	// 列表等异步任务使用的有限线程池
	public static final Executor LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(7);

	public static class User {
		public static String USERNAME = "";
		public static String PASSWORD = "";
		public static int STATUS = 0;
		// 大陆手机号
		public static final String regPhone = "^1[3-9]\\d{9}$";
	}

	// 用户接口（phoneUserService）
	public static String getUserURLArgsResult(String... args) {
		return getSignedURL(USER_URL, args);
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
		String[] pairs = args.clone();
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
				String v = pair.length() > k.length() ? pair.substring(k.length() + 1) : "";
				if (raw.length() > 0) {
					raw.append('&');
					query.append('&');
				}
				raw.append(k).append('=').append(v);
				query.append(k).append('=').append(URLEncoder.encode(v, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return base + "?" + query + "&sign=" + MD5.encode(raw + KEY);
	}

	private static String key(String pair) {
		int i = pair.indexOf('=');
		return i < 0 ? pair : pair.substring(0, i);
	}
}
