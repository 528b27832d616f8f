package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Captchas of the replaced tax sites: random digits drawn as a PNG, kept per session cookie. The
 * last one issued can be read (StubServer's /_stub/captcha) by tests and scripted runs.
 */
public final class Captcha {
	/** 3x5 pixel glyphs of the digits 0-9, one row of three bits per entry. */
	private static final int[][] GLYPHS = { { 7, 5, 5, 5, 7 }, { 2, 6, 2, 2, 7 }, { 7, 1, 7, 4, 7 },
			{ 7, 1, 7, 1, 7 }, { 5, 5, 7, 1, 1 }, { 7, 4, 7, 1, 7 }, { 7, 4, 7, 5, 7 }, { 7, 1, 1, 1, 1 },
			{ 7, 5, 7, 5, 7 }, { 7, 5, 7, 1, 7 } };
	private static final int SCALE = 6;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, String> BY_SESSION = new ConcurrentHashMap<String, String>();
	private static volatile String last;

	private Captcha() {
	}

	/** A new captcha of four digits for the session in cookie, set when the request has none. */
	public static Response issue(Request request, String cookie) throws IOException {
		String session = request.cookie(cookie);
		String code = String.format("%04d", RANDOM.nextInt(10000));
		Response response = new Response(200, "image/png", png(code));
		if (session == null) {
			session = UUID.randomUUID().toString().replace("-", "");
			response.cookie(cookie, session);
		}
		BY_SESSION.put(session, code);
		last = code;
		return response;
	}

	/** Whether typed is the captcha last issued to the request's session. */
	public static boolean check(Request request, String cookie, String typed) {
		String session = request.cookie(cookie);
		String code = session == null ? null : BY_SESSION.get(session);
		return code != null && code.equals(typed == null ? null : typed.trim());
	}

	public static String last() {
		return last;
	}

	private static byte[] png(String code) throws IOException {
		BufferedImage image = new BufferedImage((code.length() * 4 + 1) * SCALE, 7 * SCALE, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, 0xFFFFFF);
			}
		}
		for (int i = 0; i < code.length(); i++) {
			int[] glyph = GLYPHS[code.charAt(i) - '0'];
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 3; col++) {
					if ((glyph[row] >> (2 - col) & 1) == 1) {
						fill(image, (i * 4 + 1 + col) * SCALE, (row + 1) * SCALE);
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void fill(BufferedImage image, int x0, int y0) {
		for (int x = x0; x < x0 + SCALE; x++) {
			for (int y = y0; y < y0 + SCALE; y++) {
				image.setRGB(x, y, 0x203060);
			}
		}
	}
}
