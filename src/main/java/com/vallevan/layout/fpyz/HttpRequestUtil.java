/*
 * Builds Apache HttpClient instances and sends GET requests through them. sendGetRequest appends
 * the params map to the URL as an encoded query string and adds the headers. It then executes the
 * request on a fresh client from getHttpsClient, so cookies and connections are never shared
 * between calls. Every client uses 20-second connect and read timeouts, HTTP/1.1 without Expect:
 * 100-continue, browser-compatible cookie handling, and routes chosen by the JVM default
 * ProxySelector.
 */
package com.vallevan.layout.fpyz;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpRequestUtil {
	/**
	 * Milliseconds, applied both to opening the connection and to each socket read.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * 新建客户端（自带 Cookie），http 与 https 都走系统代理
	 */
	public static HttpClient getHttpsClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpClientParams.setCookiePolicy(params,
				CookiePolicy.BROWSER_COMPATIBILITY);

		// Maps each scheme name to its socket factory and default port; the route planner below is
		// given this same registry.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// SingleClientConnManager keeps one connection at a time, so each client made here serves
		// one request at a time.
		DefaultHttpClient client = new DefaultHttpClient(
				new SingleClientConnManager(params, registry), params);
		// ProxySelectorRoutePlanner consults ProxySelector.getDefault() when planning a route, so
		// system proxy settings apply to both http and https.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(registry,
				ProxySelector.getDefault()));
		return client;
	}

	/**
	 * GET 请求；headers 加入请求头，params 编码后加到地址上，都可为 null
	 */
	public static HttpResponse sendGetRequest(String url,
			Map<String, String> headers, Map<String, String> params)
			throws IOException {
		if (params != null && !params.isEmpty()) {
			StringBuilder sb = new StringBuilder(url);
			// Uses '?' only when the URL has no query yet; e.g. "a?x=1" with params {y: "2 3"}
			// becomes "a?x=1&y=2+3".
			char sep = url.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Keys and values are form-encoded as UTF-8, and after the first pair the
				// separator is always '&'.
				sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
			url = sb.toString();
		}
		HttpGet get = new HttpGet(url);
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				get.addHeader(e.getKey(), e.getValue());
			}
		}
		// The response entity is not consumed here; the caller reads it from the returned
		// response.
		return getHttpsClient().execute(get);
	}
}
