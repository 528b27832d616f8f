/*
 * Locates the four corners of a sheet in a photo with OpenCV and warps that quadrilateral into an
 * upright rectangle. getRegionPoint thresholds the image, runs edge detection, and takes Hough
 * segments. It sorts each segment into top, bottom, left or right by its slope, its side of the
 * image center, and 0/255 samples on either side of it. findLine fits each group to one line, and
 * getLinesIntersection turns neighbouring lines into corners p1 top-left, p2 top-right, p3
 * bottom-right and p4 bottom-left, with margin fallbacks. warpPerspective maps those corners, in
 * that order, onto a rectangle, and getPic applies it to an image file.
 */
package com.vallevan.layout.fpyz.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class SearchPoint {

	// 坐标点是否有效
	public static boolean isvalid(Point point, int rows, int cols) {
		// Bounds are strict, so a point on row 0 or column 0 counts as invalid, as does one at x
		// == cols or y == rows.
		if (point.x > 0 && point.x < cols && point.y > 0 && point.y < rows) {
			return true;
		} else {
			return false;
		}
	}

	// 依据原始的边上的两点，找到偏移后的一点坐标
	public static Point getPoint(Point p1, Point p2, Point centerPoint,
			int shift) {
		// k1 and b1 describe the line through p1 and p2; the result lies on the perpendicular
		// through centerPoint, moved by shift in x. Example: p1 (0,0), p2 (10,10), centerPoint
		// (10,10) and shift 5 give k2 = -1, b2 = 20 and the result (15,5).
		float k1 = 0;
		float b1 = 0;
		// A vertical segment leaves k1 at 0, so it takes the same branch as a horizontal one,
		// which moves both x and y by shift.
		if ((Math.abs(p1.x - p2.x) != 0)) {
			k1 = Double.valueOf((p1.y - p2.y) / (p1.x - p2.x)).floatValue();
			b1 = Double.valueOf((p1.y * p2.x - p2.y * p1.x) / (p2.x - p1.x))
					.floatValue();
		}
		Point result = new Point();
		if (Math.abs(k1) != 0) {
			float k2 = -1 / k1;
			float b2 = Double.valueOf(centerPoint.y - k2 * centerPoint.x)
					.floatValue();
			// 获得垂线上偏移后的点
			result.x = centerPoint.x + shift;
			result.y = k2 * result.x + b2;
		} else {
			result.x = centerPoint.x + shift;
			result.y = centerPoint.y + shift;
		}
		return result;
	}

	// 根据识别出的直线集合拟合一条直线，返回直线上两个点的坐标
	public static List<Point> findLine(float rows, float cols, List<double[]> lines) {
		// 直线点个数
		Mat pointsMat = Mat.eye(lines.size() * 2, 1, CvType.CV_32FC2);
		// pointsMat holds one row per endpoint, two per segment, as 2-channel float points; every
		// row is overwritten below.
		int index = 0;
		for (int k = 0; k < lines.size(); k++) {
			double[] points = lines.get(k);
			double x1 = points[0];
			double y1 = points[1];
			double x2 = points[2];
			double y2 = points[3];
			pointsMat.put(index, 0, x1, y1);
			index++;
			pointsMat.put(index, 0, x2, y2);
			index++;
		}
		Mat findLine = new Mat();
		// 7: Huber 距离
		Imgproc.fitLine(pointsMat, findLine, Imgproc.DIST_HUBER, 0, 0.01, 0.01);
		// For 2-D points, fitLine returns (vx, vy, x0, y0): a direction, then a point on the
		// fitted line.
		double outData[] = { 0, 0, 0, 0 };
		outData[0] = findLine.get(0, 0)[0];
		outData[1] = findLine.get(1, 0)[0];
		outData[2] = findLine.get(2, 0)[0];
		outData[3] = findLine.get(3, 0)[0];
		// The direction is rescaled to unit length so that t below acts as a distance.
		double nn = Math.sqrt(outData[0] * outData[0] + outData[1] * outData[1]);
		outData[0] /= nn;
		outData[1] /= nn;
		Point pt1 = new Point(), pt2 = new Point();
		// Stepping cols + rows both ways puts the two points beyond the image: direction (1,0),
		// point (50,200) and a 400x300 image give (-650,200) and (750,200).
		float t = cols + rows;
		pt1.x = Math.round(outData[2] - outData[0] * t);
		pt1.y = Math.round(outData[3] - outData[1] * t);
		pt2.x = Math.round(outData[2] + outData[0] * t);
		pt2.y = Math.round(outData[3] + outData[1] * t);
		List<Point> result = new ArrayList<Point>();
		result.add(pt1);
		result.add(pt2);
		return result;
	}

	// 求两直线交点
	public static Point getLinesIntersection(List<Point> line1, List<Point> line2) {
		// Solves k1*x + b1 = k2*x + b2. Example: y = x and y = -x + 10 meet at (5,5). A vertical
		// line has no slope: the point is on its x.
		Point p1 = line1.get(0);
		Point p2 = line1.get(1);
		Point p3 = line2.get(0);
		Point p4 = line2.get(1);
		// The unequal defaults stand in for a vertical line's slope; the vertical branch below
		// then replaces the general result.
		float k1 = 1;
		float b1 = 0;
		float k2 = 0;
		float b2 = 0;
		if ((p1.x - p2.x) != 0) {
			k1 = Double.valueOf((p1.y - p2.y) / (p1.x - p2.x)).floatValue();
			b1 = Double.valueOf((p1.y * p2.x - p2.y * p1.x) / (p2.x - p1.x))
					.floatValue();
		}
		if ((p3.x - p4.x) != 0) {
			k2 = Double.valueOf((p3.y - p4.y) / (p3.x - p4.x)).floatValue();
			b2 = Double.valueOf((p3.y * p4.x - p4.y * p3.x) / (p4.x - p3.x))
					.floatValue();

		}
		Point result = new Point();
		result.x = (b2 - b1) / (k1 - k2);
		result.y = (b1 * k2 - b2 * k1) / (k2 - k1);
		// A vertical line1 is checked first, and its x is fed into line2's equation; if both lines
		// are vertical, line2 still has the defaults k2 = 0 and b2 = 0.
		if ((p1.x - p2.x) == 0) {
			result.x = p1.x;
			result.y = k2 * p1.x + b2;
		} else if ((p3.x - p4.x) == 0) {
			result.x = p3.x;
			result.y = k1 * p3.x + b1;
		}
		return result;
	}

	// src是需要进行透视变换的原始图片，p1-p4分别是四个角点
	public static Mat warpPerspective(Mat src, Point p1, Point p2, Point p3,
			Point p4) {
		// 求长度
		double d1 = Math.abs(p4.y - p1.y);
		// rows is the length of edge p1-p4 and cols the length of edge p1-p2; the larger one
		// becomes the output width.
		double d2 = Math.abs(p4.x - p1.x);
		double rows = Math.sqrt(d1 * d1 + d2 * d2);
		d1 = Math.abs(p2.y - p1.y);
		d2 = Math.abs(p2.x - p1.x);
		double cols = Math.sqrt(d1 * d1 + d2 * d2);
		int width = (Double.valueOf(cols)).intValue();
		int height = (Double.valueOf(rows)).intValue();
		if (width < height) {
			width = height;
		}
		// 变换后生成矩阵
		height = src.rows() * width / src.cols();
		// The height was just set from the source aspect ratio, not from the measured edge: a
		// source 1000 wide and 2000 tall with width 600 gives 1200.
		Mat quad = Mat.eye(height, width, CvType.CV_32FC3);
		Mat quad_pts = Mat.eye(4, 1, CvType.CV_32FC2);
		// The target corners run clockwise from the top-left, matching p1 to p4.
		quad_pts.put(0, 0, 0, 0);
		quad_pts.put(1, 0, quad.cols(), 0);
		quad_pts.put(2, 0, quad.cols(), quad.rows());
		quad_pts.put(3, 0, 0, quad.rows());
		// 原图像矩阵
		Mat outPoints = Mat.eye(4, 1, CvType.CV_32FC2);
		outPoints.put(0, 0, p1.x, p1.y);
		outPoints.put(1, 0, p2.x, p2.y);
		outPoints.put(2, 0, p3.x, p3.y);
		outPoints.put(3, 0, p4.x, p4.y);
		// The four point pairs give the 3x3 perspective matrix that warps src to quad's size.
		Mat transmtx = Imgproc.getPerspectiveTransform(outPoints, quad_pts);
		Imgproc.warpPerspective(src, quad, transmtx, quad.size());
		return quad;
	}

	// 获得区域点方法
	public static List<Point> getRegionPoint(Mat inMat) {
		Point p1 = null;
		Point p2 = null;
		Point p3 = null;
		Point p4 = null;
		// Works on a copy because the steps below overwrite src in place.
		Mat src = inMat.clone();
		int rows = src.rows();
		int cols = src.cols();

		try {
			Mat thresholdMat = new Mat();
			Mat lines = new Mat();
			Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);
			Imgproc.blur(src, src, new Size(3, 3));
			// Otsu chooses the threshold itself; thresholdMat keeps this 0/255 image for sampling,
			// while src goes on to closing and edge detection.
			Imgproc.threshold(src, thresholdMat, 0, 255, Imgproc.THRESH_OTSU);
			Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(40, 40));
			// Closing with a 40x40 square fills dark details smaller than the square before edges
			// are found.
			Imgproc.morphologyEx(src, src, Imgproc.MORPH_CLOSE, element);
			Imgproc.Canny(src, src, 50, 150, 3, true);
			Imgproc.HoughLinesP(src, lines, 1, 0.017453292222222222, 10, 10, 0);

			double img_b1, img_b2, img_b3, img_b4;
			//数据微调，上下左右偏移5个点，观察像素值变化
			int shift = 5;
			double[] data1, data2, data3, data4;
			// 四条线数据
			List<double[]> topData = new ArrayList<double[]>();
			List<double[]> botData = new ArrayList<double[]>();
			List<double[]> leftData = new ArrayList<double[]>();
			List<double[]> rightData = new ArrayList<double[]>();
			Point center = new Point(cols / 2, rows / 2);
			for (int x = 0; x < lines.rows(); x++) {
				for (int y = 0; y < lines.cols(); y++) {
					double[] data = lines.get(x, y);
					// Each Hough segment is (x1, y1, x2, y2); its ends are sampled through
					// getPoint with -shift (the line1 points) and +shift (the line2 points).
					Point linestartpoint = new Point(data[0], data[1]);
					Point lineendpoint = new Point(data[2], data[3]);
					// 找到四个点
					Point line1p1 = getPoint(linestartpoint, lineendpoint,
							linestartpoint, -shift);
					Point line1p2 = getPoint(linestartpoint, lineendpoint,
							lineendpoint, -shift);
					Point line2p1 = getPoint(linestartpoint, lineendpoint,
							linestartpoint, shift);
					Point line2p2 = getPoint(linestartpoint, lineendpoint,
							lineendpoint, shift);
					// All four samples must lie strictly inside the image, or the segment is
					// skipped.
					if (isvalid(line1p1, src.rows(), src.cols())
							&& isvalid(line1p2, src.rows(), src.cols())
							&& isvalid(line2p1, src.rows(), src.cols())
							&& isvalid(line2p2, src.rows(), src.cols())) {
						data1 = thresholdMat.get(
								Double.valueOf(line1p1.y).intValue(),
								Double.valueOf(line1p1.x).intValue());
						data2 = thresholdMat.get(
								Double.valueOf(line1p2.y).intValue(),
								Double.valueOf(line1p2.x).intValue());
						data3 = thresholdMat.get(
								Double.valueOf(line2p1.y).intValue(),
								Double.valueOf(line2p1.x).intValue());
						data4 = thresholdMat.get(
								Double.valueOf(line2p2.y).intValue(),
								Double.valueOf(line2p2.x).intValue());
						if (data1 != null && data2 != null && data3 != null
								&& data4 != null) {
							img_b1 = data1[0];
							img_b2 = data2[0];
							img_b3 = data3[0];
							img_b4 = data4[0];
							// With y growing downward, center.x * k + b below center.y means the
							// line crosses the center column above the center, and for steep lines
							// (center.y - b) / k is its x on the center row. A segment is kept
							// only when one sample pair is exactly 0 and the other exactly 255,
							// with the 255 pair on the side facing the center.
							if ((data[0] - data[2]) != 0) {
								double b = (data[0] * data[3] - data[1]
										* data[2])
										/ (data[0] - data[2]);
								double k = (data[1] - b) / data[0];// k为直线的斜率
								if (k > 0 && k <= 1) {// 纸张顺时针转：横线 +shift 一侧的取样点在线上方，两侧对调
									double t1 = img_b1, t2 = img_b2;
									img_b1 = img_b3; img_b2 = img_b4;
									img_b3 = t1; img_b4 = t2;
								}
								if (Math.abs(k) <= 1 && center.x * k + b < center.y
										&& img_b3 == 255 && img_b4 == 255
										&& img_b1 == 0 && img_b2 == 0) {// 上面的两条直线
									topData.add(data);
								} else if (Math.abs(k) <= 1 && center.x * k + b > center.y
										&& img_b1 == 255 && img_b2 == 255
										&& img_b3 == 0 && img_b4 == 0) {// 下面的两条直线
									botData.add(data);
								} else if (Math.abs(k) > 1 && (center.y - b) / k < center.x
										&& img_b1 == 0 && img_b2 == 0
										&& img_b3 == 255 && img_b4 == 255) {// 左面的两条直线
									leftData.add(data);
								} else if (Math.abs(k) > 1 && (center.y - b) / k > center.x
										&& img_b1 == 255 && img_b2 == 255
										&& img_b3 == 0 && img_b4 == 0) {// 右面的两条直线
									rightData.add(data);
								}
							} else {
								// Vertical segments have no slope: a left edge also needs x left
								// of the center, while a right edge is decided by the samples
								// alone.
								if (data[0] < center.x && img_b1 == 0
										&& img_b2 == 0 && img_b3 == 255
										&& img_b4 == 255) {// 左面的两条直线
									leftData.add(data);
								} else if (img_b1 == 255 && img_b2 == 255
										&& img_b3 == 0 && img_b4 == 0) {// 右面的两条直线
									rightData.add(data);
								}
							}
						}
					}
				}
			}
			// Each corner comes from two adjacent sides: left-top, top-right, right-bottom and
			// left-bottom.
			List<Point> leftLine = findLine(rows, cols, leftData);
			List<Point> topLine = findLine(rows, cols, topData);
			List<Point> rightLine = findLine(rows, cols, rightData);
			List<Point> botLine = findLine(rows, cols, botData);
			p1 = getLinesIntersection(leftLine, topLine);
			p2 = getLinesIntersection(topLine, rightLine);
			p3 = getLinesIntersection(rightLine, botLine);
			p4 = getLinesIntersection(leftLine, botLine);
		} catch (Exception e) {
			// Any exception is printed, and corners not yet computed stay null, so they take the
			// fallbacks below.
			e.printStackTrace();
		}
		// Each coordinate outside 0..cols or 0..rows is replaced on its own by that corner's
		// default, 100 px in from the edges; in an 800x600 image, a p3 of (900,550) becomes
		// (700,550).
		int margin = 100;
		List<Point> list = new ArrayList<Point>();
		if (p1 != null) {
			if (p1.x < 0 || p1.x > cols) {
				p1.x = margin;
			}
			if (p1.y < 0 || p1.y > rows) {
				p1.y = margin;
			}
		} else {
			p1 = new Point(margin, margin);
		}
		if (p2 != null) {
			if (p2.x < 0 || p2.x > cols) {
				p2.x = cols - margin;
			}
			if (p2.y < 0 || p2.y > rows) {
				p2.y = margin;
			}
		} else {
			p2 = new Point(cols - margin, margin);
		}
		if (p3 != null) {
			if (p3.x < 0 || p3.x > cols) {
				p3.x = cols - margin;
			}
			if (p3.y < 0 || p3.y > rows) {
				p3.y = rows - margin;
			}
		} else {
			p3 = new Point(cols - margin, rows - margin);
		}
		if (p4 != null) {
			if (p4.x < 0 || p4.x > cols) {
				p4.x = margin;
			}
			if (p4.y < 0 || p4.y > rows) {
				p4.y = rows - margin;
			}
		} else {
			p4 = new Point(margin, rows - margin);
		}
		list.add(p1);
		list.add(p2);
		list.add(p3);
		list.add(p4);
		return list;
	}
	
	// 从位图获取区域角点
    public static List<Point> getPoint(Bitmap bitmap){
    	// Converts the bitmap to a Mat for getRegionPoint; the corners come back in p1 to p4
    	// order.
    	Mat src = new Mat();
		Utils.bitmapToMat(bitmap, src);
    	List<Point> points= SearchPoint.getRegionPoint(src);
    	return points;//此处获取的是矩阵轮廓点
    }
    
    public static Bitmap getPic(Bitmap bitmap,List<Point> listPoint){
    	// The source is read from temp-1.jpg in the crop folder, which must already hold the
    	// image; the warped result is written to temp-3.jpg and reloaded through BitmapUtil.
    	String warpedPath=PathManager.getCropPhotoDir()+"/temp-3.jpg";
		String sourcePath=PathManager.getCropPhotoDir()+"/temp-1.jpg";
		Mat src = Highgui.imread(sourcePath);
		// listPoint must hold four corners in p1 to p4 order.
		Mat quad=SearchPoint.warpPerspective(src, listPoint.get(0), listPoint.get(1), listPoint.get(2), listPoint.get(3));
		Highgui.imwrite(warpedPath,quad);

		Bitmap	bitmaptmp = BitmapUtil.compressRotateBitmap(warpedPath);
		System.out.println("ok");

		
		return bitmaptmp;
    }
}
