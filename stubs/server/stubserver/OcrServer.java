package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The OCR hosts (fullTextOcr.jhtml): reads the uploaded crop of one invoice field with Debian's
 * tesseract-ocr and answers {result, api, data}; `api` names the field, which sets the characters
 * it may hold.
 */
public class OcrServer implements Site {

	@Override
	public Response handle(Request request) throws Exception {
		String field = request.param("api");
		byte[] image = request.files().get("Filedata");
		if (!request.path.endsWith("/fullTextOcr.jhtml") || image == null) {
			return Response.status(404);
		}
		String whitelist = field.endsWith("Name") ? null
				: field.equals("preMoneySum") || field.equals("preTax") ? "0123456789."
				: field.equals("preInvoiceDate") ? "0123456789-"
				: field.equals("preEntTaxNum") ? "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" : "0123456789";
		String text = read(image, whitelist);
		if (text == null) {
			return AppServer.fail("识别失败");
		}
		return AppServer.ok("", "api", field, "data", text.replaceAll("\\s", ""));
	}

	/** The text tesseract reads in an image, only whitelist's characters unless null; null if it fails. */
	static String read(byte[] image, String whitelist) throws Exception {
		File file = File.createTempFile("ocr", ".jpg");
		try {
			Files.write(file.toPath(), image);
			ProcessBuilder tesseract = whitelist == null
					? new ProcessBuilder("tesseract", file.getPath(), "stdout", "--psm", "6")
					: new ProcessBuilder("tesseract", file.getPath(), "stdout", "--psm", "6", "-c",
							"tessedit_char_whitelist=" + whitelist);
			Process p = tesseract.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return p.waitFor() == 0 ? text : null;
		} finally {
			file.delete();
		}
	}
}
