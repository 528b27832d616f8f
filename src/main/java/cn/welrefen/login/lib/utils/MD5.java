/*
 * Computes the lowercase hex MD5 of a string's UTF-8 bytes; encode is an alias for MD5Encode.
 */
package cn.welrefen.login.lib.utils;

import java.security.MessageDigest;

/**
 * 字符串（UTF-8）的小写十六进制 MD5
 */
public class MD5 {

	public static String MD5Encode(String src) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// ORing in 0x100 and dropping the first character pads each byte to two digits;
				// for example, 0x0a gives "10a" and then "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String encode(String src) {
		return MD5Encode(src);
	}
}
