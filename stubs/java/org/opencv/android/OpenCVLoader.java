// Stand-in for OpenCV's Android loader (the served OpenCV is the desktop build, org.openpnp):
// loads openpnp's bundled native library once. loadLocally calls System.load from a class of the
// same class loader as org.opencv.*, so the natives bind there (also inside Robolectric's sandbox).
package org.opencv.android;

import android.util.Log;

import nu.pattern.OpenCV;

public class OpenCVLoader {
	private static boolean loaded;

	public static synchronized boolean initDebug() {
		if (!loaded) {
			try {
				OpenCV.loadLocally();
				loaded = true;
			} catch (Throwable e) {
				Log.e("OpenCVLoader", "cannot load the OpenCV native library", e);
			}
		}
		return loaded;
	}
}
