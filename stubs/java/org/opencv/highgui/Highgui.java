// Stand-in for OpenCV 2.4's Highgui image file calls, which OpenCV 3+ (the served openpnp build)
// moved to Imgcodecs: hands each call on to it.
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {

	public static Mat imread(String filename) {
		return Imgcodecs.imread(filename);
	}

	public static boolean imwrite(String filename, Mat img) {
		return Imgcodecs.imwrite(filename, img);
	}
}
