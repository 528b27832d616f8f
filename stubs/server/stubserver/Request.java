package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP request as the stub server received it: the target it was sent to (host, port, path,
 * query), its headers and body, with the query, form, multipart and cookie values decoded.
 */
public class Request {
	public final String method;
	public final String host;
	public final int port;
	public final String path;
	public final String query;
	public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	public byte[] body = new byte[0];
	private Map<String, String> params;
	private Map<String, byte[]> files;

	public Request(String method, String host, int port, String path, String query) {
		this.method = method;
		this.host = host;
		this.port = port;
		this.path = path.replaceAll("/{2,}", "/");
		this.query = query;
	}

	public String header(String name) {
		return headers.get(name);
	}

	/** The query parameters, then the urlencoded or multipart form fields (UTF-8). */
	public Map<String, String> params() {
		if (params == null) {
			params = new LinkedHashMap<String, String>();
			parseUrlEncoded(query, params);
			String type = header("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(type.substring(type.indexOf("boundary=") + 9));
			} else if (body.length > 0) {
				parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), params);
			}
		}
		return params;
	}

	/** A parameter, or "" when it is missing. */
	public String param(String name) {
		String value = params().get(name);
		return value == null ? "" : value;
	}

	/** The uploaded files of a multipart form, by field name. */
	public Map<String, byte[]> files() {
		params();
		return files == null ? new LinkedHashMap<String, byte[]>() : files;
	}

	public String cookie(String name) {
		String cookies = header("Cookie");
		if (cookies != null) {
			for (String pair : cookies.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv[0].equals(name) && kv.length == 2) {
					return kv[1];
				}
			}
		}
		return null;
	}

	static void parseUrlEncoded(String text, Map<String, String> into) {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
	}

	private static String decode(String s) {
		try {
			// the raw bytes were read as ISO-8859-1; percent-escapes and raw bytes are UTF-8
			String utf8 = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			return URLDecoder.decode(utf8, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private void parseMultipart(String boundary) {
		files = new LinkedHashMap<String, byte[]>();
		byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headStart);
			if (next < 0 || headStart >= body.length) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.write(body, headEnd + 4, Math.max(0, next - 2 - (headEnd + 4)));
			String name = attribute(head, "name");
			if (head.contains("filename=")) {
				files.put(name, content.toByteArray());
				params.put(name, attribute(head, "filename"));
			} else if (name != null) {
				params.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String attribute(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int from = i + name.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
