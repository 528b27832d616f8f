/*
 * Checks SearchPoint's corner search on photos drawn by PhotoCheckTest.photo, and its line
 * intersection on hand-made lines. Expected corners come from turned, which rotates the paper's
 * corners the way photo does, and must match within 3 px. OpenCV is loaded before each test.
 */
package com.vallevan.layout.fpyz;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.vallevan.layout.fpyz.util.SearchPoint;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;

/** SearchPoint's corner rules on made photos (PhotoCheckTest.photo: 800x600, paper from 20% to 80%). */
public class SearchPointTest extends AppTest {

	@Before
	public void loadOpenCV() {
		OpenCVLoader.initDebug(); // as IndexActivity does at start
	}

	@Test
	public void paperCornersComeTopLeftFirstWhicheverWayThePaperIsTurned() {
		for (int degrees : new int[] { -9, 6 }) {
			// Corners come back ordered top-left, top-right, bottom-right, bottom-left, whether
			// the paper is turned clockwise (6°) or counterclockwise (-9°).
			List<Point> corners = SearchPoint.getPoint(PhotoCheckTest.photo(800, 600, degrees));
			float[][] paper = { { .2f, .2f }, { .8f, .2f }, { .8f, .8f }, { .2f, .8f } };
			for (int i = 0; i < 4; i++) {
				Point expected = turned(degrees, paper[i][0], paper[i][1]);
				assertEquals(degrees + "° corner " + i, expected.x, corners.get(i).x, 3);
				assertEquals(degrees + "° corner " + i, expected.y, corners.get(i).y, 3);
			}
		}
	}

	@Test
	public void anUprightSideMeetsTheTopWhereItStands() {
		// Each line is given by two points far past the photo; the upright side has no finite
		// slope and must still meet the other line, whichever argument it is passed as.
		Point corner = SearchPoint.getLinesIntersection(List.of(new Point(160, -1000), new Point(160, 1600)),
				List.of(new Point(-1000, 120), new Point(1800, 120)));
		assertEquals("{160.0, 120.0}", corner.toString());
		corner = SearchPoint.getLinesIntersection(List.of(new Point(-1000, 480), new Point(1800, 480)),
				List.of(new Point(640, -1000), new Point(640, 1600)));
		assertEquals("{640.0, 480.0}", corner.toString());
	}

	@Test
	public void aLightAreaOnTheTableRightOfThePaperIsNotItsRightSide() {
		// At 6° the paper's right corners lie near x 658 and 620, well left of the light strip
		// from x 720 to 800, so the detected corners must stay there.
		Bitmap photo = PhotoCheckTest.photo(800, 600, 6);
		Path area = new Path(); // a light wall beyond the table's far edge
		area.moveTo(720, 0);
		area.lineTo(780, 600);
		area.lineTo(800, 600);
		area.lineTo(800, 0);
		Paint light = new Paint();
		light.setColor(0xfff2f0e8);
		new Canvas(photo).drawPath(area, light);
		List<Point> corners = SearchPoint.getPoint(photo);
		assertEquals(turned(6, .8f, .2f).x, corners.get(1).x, 3);
		assertEquals(turned(6, .8f, .8f).x, corners.get(2).x, 3);
	}

	@Test
	public void withoutPaperEachCornerIs100PxIn() {
		Bitmap table = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		table.eraseColor(0xff303030);
		assertEquals("[{100.0, 100.0}, {700.0, 100.0}, {700.0, 500.0}, {100.0, 500.0}]",
				SearchPoint.getPoint(table).toString());
	}

	@Test
	public void aCornerOffThePhotoTakesTheDefaultOnThatAxisOnly() {
		// the photo cut to 640 columns: the bottom right corner lies 25 px beyond its right side
		Bitmap photo = Bitmap.createBitmap(PhotoCheckTest.photo(800, 600, -9), 0, 0, 640, 600);
		Point bottomRight = SearchPoint.getPoint(photo).get(2);
		// Only x falls back to 640 - 100; y keeps the detected value, about 440 for this corner.
		assertEquals(640 - 100, bottomRight.x, 0);
		assertEquals(turned(-9, .8f, .8f).y, bottomRight.y, 3);
	}

	/** Where the point at (fx, fy) of the photo lands when the paper is turned by degrees. */
	private static Point turned(int degrees, float fx, float fy) {
		// Rotates about the centre of an 800x600 photo, clockwise for positive degrees as the
		// canvas does; for 6° the corner at (.2, .2) lands at about (180, 96).
		double r = Math.toRadians(degrees), x = (fx - .5) * 800, y = (fy - .5) * 600;
		return new Point(400 + x * Math.cos(r) - y * Math.sin(r), 300 + x * Math.sin(r) + y * Math.cos(r));
	}
}
