package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** One HTTP response of the stub server; text bodies are always sent with their charset. */
public class Response {
	public int status = 200;
	public final List<String[]> headers = new ArrayList<String[]>();
	public byte[] body = new byte[0];

	public Response(int status, String type, byte[] body) {
		this.status = status;
		if (type != null) {
			header("Content-Type", type);
		}
		this.body = body;
	}

	public static Response html(String text) {
		return text("text/html; charset=UTF-8", text);
	}

	public static Response json(String text) {
		return text("application/json; charset=UTF-8", text);
	}

	public static Response text(String type, String text) {
		return new Response(200, type, text.getBytes(StandardCharsets.UTF_8));
	}

	public static Response status(int status) {
		return new Response(status, null, new byte[0]);
	}

	public Response header(String name, String value) {
		headers.add(new String[] { name, value });
		return this;
	}

	public Response cookie(String name, String value) {
		return header("Set-Cookie", name + "=" + value + "; Path=/");
	}
}
