// Stand-in for OpenCV's Android helpers (the served OpenCV is the desktop build, org.openpnp):
// a Bitmap's pixels into a Mat, done in Java with Bitmap.getPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	// the Mat becomes the bitmap's size, CV_8UC4, channels R, G, B, A
	public static void bitmapToMat(Bitmap bitmap, Mat mat) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// getPixels gives unpremultiplied colours, whereas OpenCV's bitmapToMat by default copies
		// the bitmap's premultiplied bytes.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] data = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			data[i * 4] = (byte) (p >> 16);
			data[i * 4 + 1] = (byte) (p >> 8);
			data[i * 4 + 2] = (byte) p;
			data[i * 4 + 3] = (byte) (p >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, data);
	}
}
