/*
 * Uploads one file plus optional text fields as a multipart/form-data POST, on a new thread per
 * call. uploadFile snapshots the current listener. post builds the part headers and closing
 * boundary in memory, sets a fixed content length, and streams the file in 4 KB chunks with
 * progress callbacks. The thread then reads the response body and reports it through onUploadDone.
 * Every callback runs on the upload thread, not the UI thread, and the lazily created singleton
 * holds only the listener.
 */
package com.vallevan.layout.fpyz.util;

import android.util.Log;

import cn.welrefen.login.lib.http.CustomHttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 在后台线程上传文件，结果通过监听回调
 */
public class UploadUtil {
	private static final String TAG = "UploadUtil";
	private static final int TIMEOUT = 20000;
	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";
	/** 没有得到服务器响应（连接或读写失败）时的响应码 */
	private static final int UPLOAD_FAILED = -1;

	private static UploadUtil uploadUtil;
	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	/**
	 * synchronized so two first callers cannot each create an instance.
	 */
	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(
			OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	public void uploadFile(String filePath, String fileKey, String requestURL,
			Map<String, String> param) {
		uploadFile(new File(filePath), fileKey, requestURL, param);
	}

	public void uploadFile(final File file, final String fileKey,
			final String requestURL, final Map<String, String> param) {
		// 每次上传记住当时的监听，不受之后 set 的影响
		final OnUploadProcessListener listener = onUploadProcessListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays -1 when post or getResponseCode throws before any status is read.
				int code = UPLOAD_FAILED;
				String message;
				try {
					HttpURLConnection conn = post(file, fileKey, requestURL,
							param, listener);
					try {
						code = conn.getResponseCode();
						// Statuses of 400 and above carry their body in the error stream, and
						// getInputStream would throw for them.
						InputStream in = code < 400 ? conn.getInputStream()
								: conn.getErrorStream();
						// A missing error stream gives an empty message.
						message = in == null ? "" : CustomHttpUtil.read(in);
					} finally {
						// In finally, so the connection is released even when reading the body
						// fails.
						conn.disconnect();
					}
				} catch (IOException e) {
					// The message carries the exception text, and code keeps whatever status had
					// been read, or -1.
					Log.e(TAG, "上传失败", e);
					message = "上传失败：" + e.getMessage();
				}
				// With no listener, the result is simply dropped.
				if (listener != null) {
					listener.onUploadDone(code, message);
				}
			}
		}).start();
	}

	private HttpURLConnection post(File file, String fileKey,
			String requestURL, Map<String, String> param,
			OnUploadProcessListener listener) throws IOException {
		// A fresh random UUID per request serves as the multipart boundary.
		String boundary = UUID.randomUUID().toString();
		StringBuilder sb = new StringBuilder();
		// Each text field becomes its own part: boundary line, Content-Disposition with the name,
		// blank line, value.
		if (param != null) {
			for (Map.Entry<String, String> e : param.entrySet()) {
				sb.append(PREFIX).append(boundary).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"")
						.append(e.getKey()).append("\"").append(LINE_END);
				sb.append(LINE_END);
				sb.append(e.getValue()).append(LINE_END);
			}
		}
		sb.append(PREFIX).append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(fileKey)
				.append("\"; filename=\"").append(file.getName()).append("\"")
				.append(LINE_END);
		sb.append("Content-Type: application/octet-stream").append(LINE_END);
		sb.append(LINE_END);
		// Header and tail bytes are encoded up front so their lengths are known for the fixed
		// content length.
		byte[] head = sb.toString().getBytes(CHARSET);
		// Closing delimiter: the CRLF ending the file part, then "--" boundary "--" and a final
		// CRLF, 44 bytes with a 36-character UUID.
		byte[] tail = (LINE_END + PREFIX + boundary + PREFIX + LINE_END)
				.getBytes(CHARSET);

		InputStream in = new FileInputStream(file);
		try {
			int fileSize = (int) file.length();
			if (listener != null) {
				// Reported before connecting, with the total that the progress counts climb
				// toward.
				listener.initUpload(fileSize);
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL)
					.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// Streams without buffering the body, so the sum must equal the bytes written below
			// exactly; e.g. 200 header bytes, 10000 file bytes and 44 tail bytes give 10244.
			conn.setFixedLengthStreamingMode(head.length + fileSize
					+ tail.length);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			byte[] buffer = new byte[4096];
			int uploaded = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				// A running total, so onUploadProcess receives bytes sent so far, not the chunk
				// size.
				uploaded += len;
				if (listener != null) {
					listener.onUploadProcess(uploaded);
				}
			}
			out.write(tail);
			// Closing the stream ends the body; the caller then reads the response from the
			// returned connection.
			out.close();
			return conn;
		} finally {
			// The file is closed on every path; if sending throws, no connection is returned.
			in.close();
		}
	}

	public interface OnUploadProcessListener {
		/** responseCode 为 HTTP 响应码（无响应时为 -1），message 为响应内容 */
		void onUploadDone(int responseCode, String message);

		/**
		 * Cumulative number of file bytes sent so far.
		 */
		void onUploadProcess(int uploadSize);

		/**
		 * Called once per upload, before any bytes are sent.
		 */
		void initUpload(int fileSize);
	}
}
