/*
 * A custom View that shows a picture with a movable four-corner selection (FloatDrawable) over a
 * darkened mask, and crops the picture to that selection. setDrawable stores the image and the
 * crop size, and the next onDraw runs configureBounds once. That pass turns portrait images to
 * landscape, fits the image to the view, and places the corners at points found by
 * SearchPoint.getPoint. Touch events then drag one corner or the whole shape, and checkBounds
 * keeps every corner inside the fitted image rectangle on each draw. getCropImage depends on that
 * first draw having set mDrawable and scale_xy; it passes the corner list to SearchPoint.getPic.
 */
package com.vallevan.layout.fpyz.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vallevan.layout.fpyz.Constants;
import com.vallevan.layout.fpyz.util.BitmapUtil;
import com.vallevan.layout.fpyz.util.PathManager;
import com.vallevan.layout.fpyz.util.SearchPoint;

import java.io.File;
import java.util.List;

import org.opencv.core.Point;

public class CropImageView extends View {

	protected Context mContext;
	protected Drawable mDrawable;
	protected FloatDrawable mFloatDrawable;
	private float mX_1 = 0;
	private float mY_1 = 0;

	/**
	 * Touch state: a second pointer moves SINGLE to MULTI_START, and further multi-pointer events
	 * move it to MULTI_TOUCHING; ACTION_MOVE changes the selection only in SINGLE.
	 */
	private final int STATUS_SINGLE = 1; // 单点
	private final int STATUS_MULTI_START = 2; // 第二点刚按下（准备开始多点触摸状态）
	private final int STATUS_MULTI_TOUCHING = 3; // 多点触摸状态

	private int mStatus = STATUS_SINGLE; // 当前触摸状态
	/**
	 * Handle codes returned by getTouch: LT drives the start point, RT the three point, LB the one
	 * point and RB the two point; MOVE_IN drags all four, while MOVE_OUT and NONE move nothing.
	 */
	private final int EDGE_LT = 1; // 左上角
	private final int EDGE_RT = 2; // 右上角
	private final int EDGE_LB = 3; // 左下角
	private final int EDGE_RB = 4; // 右下角
	private final int EDGE_MOVE_IN = 5; // 移动内框边
	private final int EDGE_MOVE_OUT = 6; // 移动外框边
	private final int EDGE_NONE = 7; // 未知边
	public int currentEdge = EDGE_NONE; // 当前哪条边
	/**
	 * Width divided by height of the drawable as supplied; below 1 means portrait.
	 */
	protected float oriRationWH = 0;
	protected final float maxZoomOut = 5f;// 最大放大倍数
	protected final float minZoomIn = 0.333333f;
	/**
	 * Fitted image rectangle anchored at the view origin; checkBounds clamps the corners to it.
	 */
	protected Rect mDrawableSrc = new Rect();
	protected Rect mDrawableDst = new Rect();
	/**
	 * Crop box of cropWidth x cropHeight dip, shrunk to fit the view and centred in it.
	 */
	protected Rect mDrawableFloat = new Rect();

	/**
	 * While true, the next configureBounds redoes the fit and corner detection; setDrawable sets
	 * it again.
	 */
	public boolean isFrist = true;

	/**
	 * Captured on ACTION_DOWN; EDGE_MOVE_IN drags the shape only when the press began inside it.
	 */
	private boolean isTouchInSquare = true;
	/**
	 * The larger image-to-view ratio; it maps detected image pixels to view coordinates and scales
	 * the crop back up.
	 */
	private double scale_xy = 1.0; // 图片压缩比例

	private int cropWidth;
	private int cropHeight;

	public CropImageView(Context context) {
		super(context);
		setWillNotDraw(false);
		init(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		init(context);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		mContext = context;
		try {
			// On API 11 and above a software layer is used, so the clipPath call in onDraw is
			// drawn by the software canvas.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mFloatDrawable = new FloatDrawable(context);
	}

	public void setDrawable(Drawable d, int cropWidth, int cropHeight) {
		mDrawable = d;
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;
		// Forces the next draw to recompute the layout and the corner detection for the new image.
		isFrist = true;
		invalidate();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() > 1) // 表示多点触摸状态
		{
			if (mStatus == STATUS_SINGLE) {
				mStatus = STATUS_MULTI_START;
			} else if (mStatus == STATUS_MULTI_START) {
				// 正式离开单点状态
				mStatus = STATUS_MULTI_TOUCHING;
			}
		} else {
			// Coming back to one finger resets the last position, so the first move delta starts
			// from the remaining finger and does not jump.
			if (mStatus == STATUS_MULTI_START
					|| mStatus == STATUS_MULTI_TOUCHING) {// 从多点触摸，转为单点触摸状态
				mX_1 = event.getX();
				mY_1 = event.getY();
			}

			mStatus = STATUS_SINGLE;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mX_1 = event.getX();
			mY_1 = event.getY();
			currentEdge = getTouch((int) mX_1, (int) mY_1); // 获取当前触摸边
			isTouchInSquare = mFloatDrawable.contain((int) event.getX(),
					(int) event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStatus == STATUS_SINGLE) {
				// Deltas are measured from the previous event, truncated to whole pixels, and the
				// previous position moves forward on every event.
				int dx = (int) (event.getX() - mX_1); // X轴移动距离
				int dy = (int) (event.getY() - mY_1); // Y轴移动距离

				mX_1 = event.getX();
				mY_1 = event.getY();
				if (dx == 0 && dy == 0) {
					break;
				}
				switch (currentEdge) {
				case EDGE_LT:
					mFloatDrawable.setStartPonit(
							mFloatDrawable.getStartpointX() + dx,
							mFloatDrawable.getStartpointY() + dy);
					break;
				case EDGE_RT:
					mFloatDrawable.setThreePoint(
							mFloatDrawable.getThreepointX() + dx,
							mFloatDrawable.getThreepointY() + dy);
					break;
				case EDGE_LB:
					mFloatDrawable.setOnePoint(mFloatDrawable.getOnepointX()
							+ dx, mFloatDrawable.getOnepointY() + dy);

					break;
				case EDGE_RB:
					mFloatDrawable.setTwoPoint(mFloatDrawable.getTwopointX()
							+ dx, mFloatDrawable.getTwopointY() + dy);
					break;
				case EDGE_MOVE_IN:
					if (isTouchInSquare) {
						mFloatDrawable.setTwoPoint(
								mFloatDrawable.getTwopointX() + dx,
								mFloatDrawable.getTwopointY() + dy);
						mFloatDrawable.setOnePoint(
								mFloatDrawable.getOnepointX() + dx,
								mFloatDrawable.getOnepointY() + dy);
						mFloatDrawable.setThreePoint(
								mFloatDrawable.getThreepointX() + dx,
								mFloatDrawable.getThreepointY() + dy);
						mFloatDrawable.setStartPonit(
								mFloatDrawable.getStartpointX() + dx,
								mFloatDrawable.getStartpointY() + dy);

					}
					break;
				default:
					break;
				}

				mDrawableFloat.sort();
				invalidate();
			}
			break;
		// getAction() also carries the pointer index, so this case matches only when the pointer
		// at index 0 is lifted.
		case MotionEvent.ACTION_POINTER_UP:
			currentEdge = EDGE_NONE;
			break;
		default:
			break;
		}

		return true;
	}

	public int getTouch(int eventX, int eventY) {
		// Each corner owns a half-open 100x100 px square around it, tested in the order LT, RT,
		// LB, RB, so the first match wins where squares overlap. Example: start (100,100) and a
		// touch at (120,80) gives 50<=120<150 and 50<=80<150, so the result is EDGE_LT.
		int size = 50;
		if (mFloatDrawable.getStartpointX() - size <= eventX
				&& eventX < mFloatDrawable.getStartpointX() + size
				&& mFloatDrawable.getStartpointY() - size <= eventY
				&& eventY < mFloatDrawable.getStartpointY() + size) {
			return EDGE_LT;
		} else if (mFloatDrawable.getThreepointX() - size <= eventX
				&& eventX < mFloatDrawable.getThreepointX() + size
				&& mFloatDrawable.getThreepointY() - size <= eventY
				&& eventY < mFloatDrawable.getThreepointY() + size) {
			return EDGE_RT;
		} else if (mFloatDrawable.getOnepointX() - size <= eventX
				&& eventX < mFloatDrawable.getOnepointX() + size
				&& mFloatDrawable.getOnepointY() - size <= eventY
				&& eventY < mFloatDrawable.getOnepointY() + size) {
			return EDGE_LB;
		} else if (mFloatDrawable.getTwopointX() - size <= eventX
				&& eventX < mFloatDrawable.getTwopointX() + size
				&& mFloatDrawable.getTwopointY() - size <= eventY
				&& eventY < mFloatDrawable.getTwopointY() + size) {
			return EDGE_RB;
		} else if (mFloatDrawable.contain(eventX, eventY)) {
			return EDGE_MOVE_IN;
		}
		return EDGE_MOVE_OUT;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.i("canvas", canvas.toString());
		// Returns early when there is no drawable or it has zero size, which also keeps the
		// width/height division in configureBounds from dividing by zero.
		if (mDrawable == null || mDrawable.getIntrinsicWidth() == 0
				|| mDrawable.getIntrinsicHeight() == 0) {
			return;
		}

		// Clamps the corners left by the last move; configureBounds does its work only on the
		// first draw after setDrawable.
		checkBounds();
		configureBounds();
		mDrawable.draw(canvas);
		// Darkens everything outside the selection path with translucent black; save/restore keeps
		// the clip from applying to the selection outline drawn next.
		canvas.save();
		canvas.clipPath(mFloatDrawable.getPath(), Region.Op.DIFFERENCE);
		// 设置遮罩颜色
		canvas.drawColor(Color.parseColor("#a0000000"));
		canvas.restore();
		mFloatDrawable.draw(canvas);
		super.onDraw(canvas);
	}

	protected void configureBounds() {
		if (!isFrist) {
			return;
		}

		oriRationWH = (float) mDrawable.getIntrinsicWidth()
				/ (float) mDrawable.getIntrinsicHeight();
		// Portrait images are turned by -90 degrees, so all later sizing treats the image as
		// landscape.
		if (oriRationWH < 1) { // 原图片是竖着的
			Bitmap bitmap = BitmapUtil.drawable2Bitmap(mDrawable);
			mDrawable = BitmapUtil.bitmap2Drawable(BitmapUtil.rotate(bitmap,
					-90)); // 图片都按照横着去处理
		}

		// Image size in px. Example: a 1000x750 image at density 3 gives 3000.5x2250.5; on a
		// 1080x1920 view, scale_width≈2.778 and scale_height≈1.172, so w=1080, h≈810 and
		// scale_xy≈2.778.
		float mScale = mContext.getResources().getDisplayMetrics().density;
		float mDrawable_width = mDrawable.getIntrinsicWidth() * mScale + 0.5f;
		float mDrawable_height = mDrawable.getIntrinsicHeight() * mScale + 0.5f;

		float scale_width = mDrawable_width / getWidth();
		float scale_height = mDrawable_height / getHeight();
		int w = 0, h = 0;
		// When the image is smaller than the view along its dominant side, it keeps its own px
		// size rather than being enlarged.
		if (scale_width >= scale_height) {
			w = (int) (mDrawable_width >= getWidth() ? getWidth()
					: mDrawable_width);
			h = (int) (mDrawable_width >= getWidth() ? (mDrawable_height / scale_width)
					: mDrawable_height);
		} else {
			h = (int) (mDrawable_height >= getHeight() ? getHeight()
					: mDrawable_height);
			w = (int) (mDrawable_height >= getHeight() ? (mDrawable_width / scale_height)
					: mDrawable_width);
		}

		scale_xy = Math.max(scale_width, scale_height);

		mDrawableSrc.set(0, 0, w, h);
		mDrawableDst.set(mDrawableSrc);

		int floatWidth, floatHeight;
		floatWidth = dipTopx(mContext, cropWidth);
		floatHeight = dipTopx(mContext, cropHeight);

		// Width is clamped first and height follows by integer ratio, then height is clamped.
		// Example: 400x300 dp at density 3 gives 1200x900, clamped to 1080x810 and centred at top
		// (1920-810)/2=555.
		if (floatWidth > getWidth()) {
			floatWidth = getWidth();
			floatHeight = floatWidth * cropHeight / cropWidth;
		}

		if (floatHeight > getHeight()) {
			floatHeight = getHeight();
			floatWidth = cropWidth * floatHeight / cropHeight;
		}

		int floatLeft = (getWidth() - floatWidth) / 2;
		int floatTop = (getHeight() - floatHeight) / 2;
		mDrawableFloat.set(floatLeft, floatTop, floatLeft + floatWidth,
				floatTop + floatHeight);

		isFrist = false;
		// The image and the selection share the fitted rectangle, drawn from the top-left corner
		// rather than centred.
		mDrawable.setBounds(mDrawableDst);
		mFloatDrawable.setBounds(mDrawableDst);

		// 设置自适应默认选框
		List<Point> result = SearchPoint.getPoint(Constants
				.drawableToBitmap(mDrawable));
		mFloatDrawable
				.setStartPonit(
						(float) ((result.get(0).x * mScale + 0.5) / scale_xy),
						(float) ((result.get(0).y * mScale + 0.5) / scale_xy));
		mFloatDrawable
				.setOnePoint(
						(float) ((result.get(1).x * mScale + 0.5) / scale_xy),
						(float) ((result.get(1).y * mScale + 0.5) / scale_xy));
		mFloatDrawable
				.setTwoPoint(
						(float) ((result.get(2).x * mScale + 0.5) / scale_xy),
						(float) ((result.get(2).y * mScale + 0.5) / scale_xy));
		mFloatDrawable
				.setThreePoint(
						(float) ((result.get(3).x * mScale + 0.5) / scale_xy),
						(float) ((result.get(3).y * mScale + 0.5) / scale_xy));

		mDrawable.setBounds(mDrawableDst); // 改变原始矩形范围
	}

	/**
	 * Clamps every x and y of the four corners into mDrawableSrc. Because it runs inside onDraw, a
	 * change triggers one more draw, and that draw finds nothing left to clamp.
	 */
	protected void checkBounds() {
		boolean isChange = false;
		if (mFloatDrawable.getStartpointX() < mDrawableSrc.left) {
			mFloatDrawable.setStartpointX(mDrawableSrc.left);
			isChange = true;
		}
		if (mFloatDrawable.getOnepointX() < mDrawableSrc.left) {
			mFloatDrawable.setOnepointX(mDrawableSrc.left);
			isChange = true;
		}
		if (mFloatDrawable.getTwopointX() < mDrawableSrc.left) {
			mFloatDrawable.setTwopointX(mDrawableSrc.left);
			isChange = true;
		}
		if (mFloatDrawable.getThreepointX() < mDrawableSrc.left) {
			mFloatDrawable.setThreepointX(mDrawableSrc.left);
			isChange = true;
		}

		if (mFloatDrawable.getStartpointY() < mDrawableSrc.top) {
			mFloatDrawable.setStartpointY(mDrawableSrc.top);
			isChange = true;
		}
		if (mFloatDrawable.getOnepointY() < mDrawableSrc.top) {
			mFloatDrawable.setOnepointY(mDrawableSrc.top);
			isChange = true;
		}
		if (mFloatDrawable.getTwopointY() < mDrawableSrc.top) {
			mFloatDrawable.setTwopointY(mDrawableSrc.top);
			isChange = true;
		}
		if (mFloatDrawable.getThreepointY() < mDrawableSrc.top) {
			mFloatDrawable.setThreepointY(mDrawableSrc.top);
			isChange = true;
		}

		if (mFloatDrawable.getStartpointX() > mDrawableSrc.right) {
			mFloatDrawable.setStartpointX(mDrawableSrc.right);
			isChange = true;
		}
		if (mFloatDrawable.getOnepointX() > mDrawableSrc.right) {
			mFloatDrawable.setOnepointX(mDrawableSrc.right);
			isChange = true;
		}
		if (mFloatDrawable.getTwopointX() > mDrawableSrc.right) {
			mFloatDrawable.setTwopointX(mDrawableSrc.right);
			isChange = true;
		}
		if (mFloatDrawable.getThreepointX() > mDrawableSrc.right) {
			mFloatDrawable.setThreepointX(mDrawableSrc.right);
			isChange = true;
		}

		if (mFloatDrawable.getStartpointY() > mDrawableSrc.bottom) {
			mFloatDrawable.setStartpointY(mDrawableSrc.bottom);
			isChange = true;
		}
		if (mFloatDrawable.getOnepointY() > mDrawableSrc.bottom) {
			mFloatDrawable.setOnepointY(mDrawableSrc.bottom);
			isChange = true;
		}
		if (mFloatDrawable.getTwopointY() > mDrawableSrc.bottom) {
			mFloatDrawable.setTwopointY(mDrawableSrc.bottom);
			isChange = true;
		}
		if (mFloatDrawable.getThreepointY() > mDrawableSrc.bottom) {
			mFloatDrawable.setThreepointY(mDrawableSrc.bottom);
			isChange = true;
		}

		if (isChange) {

			invalidate();
		}

	}

	/**
	 * 按选框截取图片
	 * 
	 * @return
	 */
	public Bitmap getCropImage() {
		// Both files are overwritten on each call: temp-1 holds the uncropped view-sized render
		// and temp-0 the result of getPic.
		String path = PathManager.getCropPhotoDir() + "/temp-0.jpg";
		String path1 = PathManager.getCropPhotoDir() + "/temp-1.jpg";

		Bitmap tmpBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.RGB_565);

		Matrix matrix = new Matrix();
		// Scales the cropped view-pixel bitmap back toward the image's pixel size, by about 2.778
		// in the example above.
		matrix.postScale((float) scale_xy, (float) scale_xy);// 长和宽放大缩小的比例

		Canvas canvas = new Canvas(tmpBitmap);
		mDrawable.draw(canvas);
		canvas.save();
		BitmapUtil
				.saveBitmap2file(tmpBitmap, new File(path1),
						Bitmap.CompressFormat.JPEG, 100);
		// Cuts the quadrilateral given by the current corner list, in view coordinates, out of the
		// render.
		tmpBitmap = SearchPoint.getPic(tmpBitmap, mFloatDrawable.getPointList());
		BitmapUtil.saveBitmap2file(tmpBitmap, new File(path),
				Bitmap.CompressFormat.JPEG, 100);

		return Bitmap.createBitmap(tmpBitmap, 0, 0,
				tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix,
				true);
	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 */
	public int dipTopx(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, e.g. 400 dp at density 2.75 gives 1100.5, which becomes
		// 1100.
		return (int) (dpValue * scale + 0.5f);
	}
}
