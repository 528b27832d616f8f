/*
 * Bitmap helpers for the photo flow: decoding with subsampling, turning upright from EXIF,
 * rotating and scaling with a matrix, saving to a file, and converting between Drawable and
 * Bitmap. compressRotateBitmap is the main loader. It reads only the image bounds, picks a
 * power-of-two sample size, then decodes and rotates. The matrix helpers return
 * Bitmap.createBitmap's result and never recycle the source, which stays the caller's to manage.
 */
package com.vallevan.layout.fpyz.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
	// 压缩后图片的最长边
	private static final int MAX_SIDE = 2048;

	/**
	 * 旋转 degrees 度，最长边超过 maxSide 时等比缩小到 maxSide
	 */
	public static Bitmap rotateAndScale(Bitmap bitmap, float degrees,
			float maxSide) {
		Matrix matrix = new Matrix();
		// Rotation is applied first and scaling after; e.g. 3000x1000 turned 90 degrees with
		// maxSide 1500 scales by 0.5 to 500x1500.
		matrix.postRotate(degrees);
		float side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side > maxSide) {
			matrix.postScale(maxSide / side, maxSide / side);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	public static boolean saveBitmap2file(Bitmap bitmap, File file,
			Bitmap.CompressFormat format, int quality) {
		File dir = file.getParentFile();
		// Missing parent directories are created; if that fails, opening the stream throws and the
		// method returns false.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// compress reports whether encoding succeeded, and that value is returned after
			// flushing.
			boolean ok = bitmap.compress(format, quality, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		// Null passes straight through; a scale of 0.5 halves both sides.
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	public static Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 按 MAX_SIDE 缩小读入，并按照片的 EXIF 方向转正
	 */
	public static Bitmap compressRotateBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles until the longest side divided by sample is at most MAX_SIDE; e.g. 5000 px needs
		// 4, since 5000/2 = 2500 exceeds 2048 and 5000/4 = 1250 does not.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		// Fresh options, so the real decode is no longer bounds-only.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int degree = 0;
		try {
			// Any other orientation value, including the mirrored ones, is treated as upright.
			switch (new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			// A failed EXIF read leaves degree at 0, so the decoded bitmap is returned unrotated.
			e.printStackTrace();
		}
		return degree == 0 ? bitmap : rotate(bitmap, degree);
	}

	public static Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables that are not bitmap-backed are rendered at their intrinsic size.
		return drawIntrinsic(drawable);
	}

	/** 按固有尺寸把 drawable 画成位图（BitmapDrawable 的固有尺寸是像素除以密度） */
	public static Bitmap drawIntrinsic(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Bitmap.createBitmap rejects zero or negative sizes, so the drawable must report a
		// positive intrinsic width and height.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// 画完恢复原来的边界，调用方还在用它显示
		Rect bounds = new Rect(drawable.getBounds());
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(bounds);
		return bitmap;
	}

	@SuppressWarnings("deprecation")
	public static Drawable bitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
}
