/*
 * Three blocking HTTP helpers that return the reply body as UTF-8 text: a GET through
 * HttpURLConnection, a GET through HttpClient with proxy support and optional headers, and a
 * URL-encoded form POST. All use a 15-second connect and read timeout and release their connection
 * in finally. Like any network call on Android, they must run off the main thread. read drains and
 * closes any stream it is given.
 */
package cn.welrefen.login.lib.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求：GET（HttpURLConnection 或 HttpClient）与表单 POST，返回 UTF-8 文本
 */
public class CustomHttpUtil {

	/**
	 * Milliseconds, used for both the connect timeout and the read (socket) timeout.
	 */
	private static final int TIMEOUT = 15000;

	public static String getFromWebByHttpUrlConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// An error status from the server surfaces as an IOException thrown by getInputStream.
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 通过 HttpClient 发起 GET 请求，走系统代理；headers 不为 null 时加入请求头
	 */
	public static String getFromWebByHttpClient(Context context, String url, Map<String, String> headers)
			throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		// Routes requests through the system default ProxySelector, so device proxy settings
		// apply.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),
				ProxySelector.getDefault()));
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		try {
			HttpGet get = new HttpGet(url);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					get.setHeader(e.getKey(), e.getValue());
				}
			}
			HttpResponse response = client.execute(get);
			int code = response.getStatusLine().getStatusCode();
			// The body is read before the status check so the entity is always consumed; a missing
			// entity becomes an empty string.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (code != 200) {
				// Any status other than 200, including other 2xx codes, throws with the code and
				// the URL.
				throw new IOException("HTTP " + code + ": " + url);
			}
			return body;
		} finally {
			// Each call builds its own client, so shutting down its connection manager frees all
			// of that client's connections.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 以 UTF-8 表单方式 POST 参数，返回响应文本
	 */
	public static String postParams(String url, Map<String, Object> params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Each key and value is encoded separately, in map iteration order; for example, {a="x y",
		// b=null} becomes "a=x+y&b=".
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so fixed-length streaming sends a
			// Content-Length header without buffering the body.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/** 读完并关闭输入流，按 UTF-8 返回文本 */
	public static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Bytes are collected in 4096-byte chunks and decoded once at the end, so a multi-byte
			// character split across two chunks stays intact.
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
