/*
 * String helpers for request signing: sortRequestURl orders an ampersand-joined parameter string
 * by parameter name, and MD5 passes a string to the login library's MD5Encode.
 */
package com.vallevan.layout.fpyz;

import cn.welrefen.login.lib.utils.MD5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SignUtils {

	/**
	 * 将 k=v&k=v 形式的参数按参数名排序
	 */
	public static String sortRequestURl(String url) {
		List<String> pairs = new ArrayList<String>();
		for (String pair : url.split("&")) {
			// Empty segments from a leading, trailing or doubled '&' are dropped.
			if (pair.length() > 0) {
				pairs.add(pair);
			}
		}
		// Compares names only; Collections.sort is stable, so repeated names keep input order,
		// e.g. "b=2&a=1&a=0" gives "a=1&a=0&b=2".
		Collections.sort(pairs, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return key(a).compareTo(key(b));
			}
		});
		StringBuilder sb = new StringBuilder();
		for (String pair : pairs) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(pair);
		}
		return sb.toString();
	}

	private static String key(String pair) {
		int i = pair.indexOf('=');
		// A pair without '=' counts wholly as its name.
		return i < 0 ? pair : pair.substring(0, i);
	}

	public static String MD5(String s) {
		return MD5.MD5Encode(s);
	}
}
