/*
 * Drives the photo check from the home grid to the pending result list. cropAndUpload answers the
 * camera request with a tilted invoice drawn by photo, renders the capture screen, presses crop
 * and waits for the upload-success dialog. Each cropped file is kept in uploads, and
 * assertStraightInvoice samples it to show the cut holds only the upright paper. The first test
 * later matches the pending rows' picture downloads against those bytes, so uploads must be filled
 * in the order the photos are taken.
 */
package com.vallevan.layout.fpyz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vallevan.layout.fpyz.util.PathManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** 拍照鉴定: photos of an invoice framed, cut straight, uploaded and listed as 未鉴定. */
public class PhotoCheckTest extends AppTest {
	/**
	 * Bytes of each cropped photo, in the order cropAndUpload saw them; JUnit makes a new instance
	 * per test, so it starts empty each time.
	 */
	private final List<byte[]> uploads = new ArrayList<byte[]>();

	@Test
	public void twoPhotosAreCutStraightUploadedAndListed() throws Exception {
		IndexActivity index = logIn(registered("secret1"), "secret1");
		GridView items = (GridView) index.findViewById(R.id.index_item);
		items.performItemClick(items.getChildAt(0), 0, 0);
		CaptureActivity capture = awaitStarted(index, CaptureActivity.class);
		cropAndUpload(capture, 6).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		cropAndUpload(capture, -9).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> capture.isFinishing());
		// The capture result is handed to the home screen by hand, and only after that does the
		// home screen start the result list.
		shadowOf(index).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
		InvoiceIndentifyResultActivity results = awaitStarted(index, InvoiceIndentifyResultActivity.class);
		results.findViewById(2).performClick(); // 未鉴定
		ListView rows = await(() -> {
			for (Fragment f : results.getSupportFragmentManager().getFragments()) {
				ListView list = f instanceof IdentifyFragment ? ((PullToRefreshListView) f.getView()
						.findViewById(R.id.pull_refresh_listview)).getRefreshableView() : null;
				if (list != null && list.getAdapter() != null && ((IdentifyFragment) f).itemList.size() > 0) {
					return list;
				}
			}
			return null;
		});
		// The adapter count includes the pull-to-refresh list's header and footer views, which are
		// taken off before comparing with the two uploads.
		assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		for (int i = 0; i < 2; i++) { // newest first
			Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(rows.getHeaderViewsCount() + i);
			try (InputStream in = new URL((String) row.get("picUrl")).openStream()) {
				// Newest first means row 0 holds the second upload (index 1); an exact byte match
				// shows the server returns the cropped file unchanged.
				assertArrayEquals(uploads.get(1 - i), in.readAllBytes());
			}
		}
	}

	/**
	 * At xxhdpi the density is 3, so the camera photo is 2400x1800 instead of 800x600; only the
	 * first crop's checks run and the dialog is left open.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void onAPhoneScreenTheFrameFindsThePaper() throws Exception {
		IndexActivity index = logIn(registered("secret1"), "secret1");
		((GridView) index.findViewById(R.id.index_item)).performItemClick(null, 0, 0);
		cropAndUpload(awaitStarted(index, CaptureActivity.class), 6);
	}

	@Test
	public void aRecreatedCaptureScreenHoldsOneOfEachPart() throws Exception {
		// Built with isnew set, then recreated; exactly two fragments shows the restored ones were
		// not added a second time.
		ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("isnew", true)).setup();
		capture.recreate(); // as a turned phone does
		assertEquals(2, capture.get().getFragmentManager().getFragments().size());
	}

	/** Takes a photo of the invoice tilted by degrees, looks at it, cuts it (裁剪) and waits for the upload. */
	private AlertDialog cropAndUpload(CaptureActivity capture, int degrees) throws Exception {
		Intent camera = await(() -> shadowOf(capture).getNextStartedActivityForResult()).intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			float density = capture.getResources().getDisplayMetrics().density; // a phone's camera takes more pixels
			photo((int) (800 * density), (int) (600 * density), degrees).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with no data intent, so the screen has to read the photo from the output file
		// it chose itself.
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		View screen = capture.getWindow().getDecorView();
		// Drawing the whole window into a throwaway bitmap runs every view's drawing code once, so
		// code that only runs while drawing is exercised before the crop.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		click(capture, R.id.helpcropImage); // 帮助 shows the help, and hides it again
		assertEquals(View.VISIBLE, capture.findViewById(R.id.gifView).getVisibility());
		click(capture, R.id.helpcropImage);
		assertEquals(View.INVISIBLE, capture.findViewById(R.id.gifView).getVisibility());
		click(capture, R.id.cropbutton);
		AlertDialog dialog = await(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "上传成功! 是否继续拍照鉴定？".equals(shadowOf(d).getMessage()) ? d : null;
		});
		uploads.add(Files.readAllBytes(PathManager.getPhotoPath().toPath()));
		assertStraightInvoice(BitmapFactory.decodeFile(PathManager.getPhotoPath().getPath()));
		return dialog;
	}

	/** The crop is the paper alone, upright: light at its corners, each bar dark along its whole length. */
	static void assertStraightInvoice(Bitmap crop) {
		int w = crop.getWidth(), h = crop.getHeight();
		for (float[] p : new float[][] { { .04f, .04f }, { .96f, .04f }, { .96f, .96f }, { .04f, .96f } }) {
			assertTrue("paper at " + p[0] + "," + p[1], light(crop.getPixel((int) (p[0] * w), (int) (p[1] * h))));
		}
		// Bars sit at 20%, 40%, 60% and 80% of the height and each spans at least 10% to 65% of
		// the width, so x from 15% to 60% lies inside every bar. With a 4:3 paper, a 6° tilt left
		// in the crop drifts 0.45 × 4/3 × 0.105 ≈ 6% of the height across the sampled width, more
		// than the bar's 2% half-thickness, so some sample would miss the bar.
		for (int i = 0; i < 4; i++) {
			float y = .2f + i * .2f;
			for (float x = .15f; x <= .6f; x += .05f) {
				assertTrue("bar " + i + " at " + x, !light(crop.getPixel((int) (x * w), (int) (y * h))));
				assertTrue("paper under bar " + i, light(crop.getPixel((int) (x * w), (int) ((y + .1f) * h))));
			}
		}
	}

	private static boolean light(int color) {
		// Light means the three channels average above 128; the paper colour passes, while the
		// table and bar colours, every channel 0x30 or 0x20, fail.
		return Color.red(color) + Color.green(color) + Color.blue(color) > 3 * 128;
	}

	/**
	 * A photo of an invoice on a dark table: a light paper (60% of the photo, centred) turned by degrees
	 * (clockwise), with four dark text bars at 20%, 40%, 60% and 80% of its height.
	 */
	static Bitmap photo(int w, int h, float degrees) {
		Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(0xff303030);
		canvas.rotate(degrees, w / 2f, h / 2f);
		// Translating after rotating puts the origin 20% in within the turned frame, so the 60%
		// paper spans 20% to 80% and turns about its own centre.
		canvas.translate(.2f * w, .2f * h);
		Paint paint = new Paint();
		paint.setColor(0xfff2f0e8);
		canvas.drawRect(0, 0, .6f * w, .6f * h, paint);
		paint.setColor(0xff202020);
		for (int i = 0; i < 4; i++) {
			float y = (.2f + i * .2f) * .6f * h;
			// Bars start at 10% of the paper's width and end at 65% for even i or 85% for odd i,
			// so the lines alternate in length.
			canvas.drawRect(.1f * .6f * w, y - .02f * .6f * h, (.65f + i % 2 * .2f) * .6f * w, y + .02f * .6f * h, paint);
		}
		return photo;
	}
}
