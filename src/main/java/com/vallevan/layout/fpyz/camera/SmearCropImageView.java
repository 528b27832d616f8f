/*
 * Shows a picture scaled to fit inside the view's top-left area and lays a SmearFloatDrawable
 * overlay on top. The overlay receives the start and each move position of one-finger drags. On
 * the first draw after setDrawable, configureBounds turns a portrait picture sideways, fits it to
 * the view, and sizes a centred crop rectangle. getCropImage renders the picture at view size and
 * cuts out the overlay's rectangle, rotated by the chosen angle.
 */
package com.vallevan.layout.fpyz.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vallevan.layout.fpyz.util.BitmapUtil;

public class SmearCropImageView extends View {
	private int cropWidth;
	private int cropHeight;
	/**
	 * -1 means no angle is chosen yet; getCropImage then picks one once, and it stays until
	 * setDagree changes it.
	 */
	private int dagree=-1;
	protected Context mContext;


	protected Drawable mDrawable;
	protected SmearFloatDrawable mFloatDrawable;

	protected float oriRationWH = 0;
	protected final float maxZoomOut = 5;// 放大最大倍数
	protected final float minZoomIn = 0.333333f;// 缩小最大倍数
	public SmearCropImageView(Context context) {
		super(context);
		setWillNotDraw(false);
		init(context);
	}

	public SmearCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		init(context);
	}

	public SmearCropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		mContext = context;
		try {
			// Forces software rendering for this view on API 11 and later; any failure is only
			// printed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mFloatDrawable = new SmearFloatDrawable(context);
	}

	public void setDrawable(Drawable drawable,int cropWidth,int cropHeight) {
		mDrawable = drawable;
		this.cropWidth=cropWidth;
		this.cropHeight=cropHeight;
		// Makes the next onDraw recompute the fitted size and crop frame for the new picture.
		isFrist=true;
		invalidate();
	}

	private final int STATUS_SINGLE = 1;
	private final int STATUS_MULTI_START = 2;
	private final int STATUS_MULTI_TOUCHING = 3;
	/**
	 * Successive multi-touch events move the state from single to multi-start to multi-touching;
	 * any one-pointer event returns it to single.
	 */
	private int mStatus = STATUS_SINGLE;
	private float mX_1 = 0;
	private float mY_1 = 0;

	private final int EDGE_NONE = 7;// 非触边
	private double scale_xy = 1;
	public int currentEdge = EDGE_NONE;// 7

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() > 1) {// 是两点触屏
			if (mStatus == STATUS_SINGLE) {
				mStatus = STATUS_MULTI_START;
			} else if (mStatus == STATUS_MULTI_START) {
				mStatus = STATUS_MULTI_TOUCHING;
			}

		} else {// 是单点触屏
			// 之前是多点触屏
			if (mStatus == STATUS_MULTI_START
					|| mStatus == STATUS_MULTI_TOUCHING) {
				// Re-anchors the last position when leaving a multi-touch gesture, so the next
				// move does not jump.
				mX_1 = event.getX();
				mY_1 = event.getY();

			}
			mStatus = STATUS_SINGLE;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mX_1 = event.getX();
			mY_1 = event.getY();
			// The touch-down point opens a new stroke on the overlay.
			mFloatDrawable.setStart(mX_1,mY_1);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			// Only one-finger moves feed the overlay; moves during a pinch are ignored.
			if (mStatus != STATUS_MULTI_TOUCHING) {
					if (mStatus == STATUS_SINGLE) {
						mX_1 = event.getX();
						mY_1 = event.getY();
						mFloatDrawable.setNext(mX_1,mY_1);
						invalidate();
					} 
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			currentEdge = EDGE_NONE;
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		}

		// Returning true claims the whole gesture, so move events keep arriving after the down
		// event.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.i("canvas", canvas.toString());
		// Nothing is drawn until a picture with a non-zero intrinsic size is set.
		if (mDrawable == null || mDrawable.getIntrinsicWidth() == 0
				|| mDrawable.getIntrinsicHeight() == 0) {
			return;
		}
		validateBounds();
		configureBounds();
		mDrawable.draw(canvas);
		canvas.save();
		mFloatDrawable.draw(canvas);
		super.onDraw(canvas);
	}

	private void validateBounds() {
		mDrawableDst.contains(mFloatDrawable.getRect());
	}

	protected void configureBounds() {
		// For example, a 1000×500 picture at density 2 in a 1080×1920 view gives xScale ≈ 1.852
		// and yScale ≈ 0.521. The width branch then fits it to 1080×540 at (0,0).
		if(isFrist){
			oriRationWH = mDrawable.getIntrinsicWidth() / (float) mDrawable.getIntrinsicHeight();
			// A picture taller than wide is converted to a bitmap, turned by -90 through
			// BitmapUtil, and wrapped back, so the rest of the code sees a landscape picture.
			if(oriRationWH<1){
				Bitmap bitmap = BitmapUtil.drawable2Bitmap(mDrawable);
				bitmap=BitmapUtil.rotate(bitmap,-90);
				mDrawable=BitmapUtil.bitmap2Drawable(bitmap);
			}
			final float scale = mContext.getResources().getDisplayMetrics().density;
			float bitmapWidth = mDrawable.getIntrinsicWidth()*scale + 0.5f;
			float bitmapHeight = mDrawable.getIntrinsicHeight()*scale + 0.5f;
			float xScale = bitmapWidth / getWidth();
			float ySclae = bitmapHeight /getHeight();
			int newWidth,newHeight;
			if (xScale >= ySclae){
				newWidth = (int) (bitmapWidth >= getWidth()?getWidth():bitmapWidth);
				newHeight = (int) (bitmapWidth >= getWidth()?bitmapHeight/xScale:bitmapHeight);
			} else {
				newWidth  = (int) (bitmapHeight >= getHeight()?bitmapWidth/ySclae:bitmapWidth);
				newHeight = (int) (bitmapHeight >= getHeight()?getHeight():bitmapHeight);
			}

			scale_xy = Math.max(xScale, ySclae);
			// 指定范围
			mDrawableSrc.set(0, 0, newWidth, newHeight);
			mDrawableDst.set(mDrawableSrc);
			int width=dipTopx(mContext,cropWidth);
			int height=dipTopx(mContext,cropHeight);
			// 限定裁剪框不超过视图大小
			if(width>getWidth()){
				width=getWidth();
				height=(cropHeight*width)/cropWidth;
			}
			
			if(height>getHeight()){
				height=getHeight();
				width=(cropWidth*height)/cropHeight;
			}
			int left=(getWidth()-width)/2;
			int top=(getHeight()-height)/2;
			mDrawableFloat.set(left, top, left+width, top+height);
			isFrist=false;
		}

		// Applied on every draw, so the picture and the overlay always share the fitted rectangle.
		mDrawable.setBounds(mDrawableDst);
		mFloatDrawable.setBounds(mDrawableDst);
		mFloatDrawable.setMaxRect(mDrawableDst);//限定裁剪区域最大范围，即被裁图片的实际范围
	}

	protected Rect mDrawableSrc = new Rect();// 记录src 大小
	protected Rect mDrawableDst = new Rect();// 记录图片在屏幕上的实际ImageView范围
	protected Rect mDrawableFloat = new Rect();// 记录float 大小
	protected boolean isFrist=true;
	public Bitmap getCropImage() {
		// The picture is rendered into a view-sized bitmap, so the overlay rectangle is in view
		// coordinates and must fit inside it, or Bitmap.createBitmap throws.
		Bitmap tmpBitmap = Bitmap.createBitmap(getWidth(),
				getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmpBitmap);
		mDrawable.draw(canvas);
		Matrix matrix = new Matrix();

		float ratio = (float) mDrawableSrc.width()/mDrawableDst.width();
		matrix.postScale(ratio,ratio);
		Bitmap cropBMP=null;
		// An empty overlay rectangle returns null, not a bitmap.
		if(mFloatDrawable.getRect().width()==0){
			return cropBMP;
		}
		// A rectangle more than 4:3 taller than wide is turned. For example, 300×500 compares 400
		// < 500; its left edge at 700 in a 1080-wide view exceeds 640, which gives -90, otherwise
		// 90. Wider shapes get 0.
		if(mFloatDrawable.getRect().width()*4/3 < mFloatDrawable.getRect().height()) {
			if(mFloatDrawable.getRect().left>(this.getWidth()/2 +100)) {
				if(dagree==-1) {
					dagree=-90;
				}
			}else {
				if (dagree==-1) {
					dagree=90;
				}
			}
		}else {
			if(mFloatDrawable.getRect().top>(this.getHeight()/2 +200)) {
				if(dagree==-1) {
					dagree= 0;
				}
			}else {
				if(dagree==-1) {
					dagree=0;
				}
			}
		}

		matrix.setRotate(dagree);
		cropBMP=Bitmap.createBitmap(tmpBitmap,mFloatDrawable.getRect().left,mFloatDrawable.getRect().top,mFloatDrawable.getRect().width(),mFloatDrawable.getRect().height(),matrix,true);

		return cropBMP;
	}
	public void setDagree(int dagree) {
		this.dagree = dagree;
	}
	public int getDagree() {
		return dagree;
	}

	public void clearPath(){
		// Drops the overlay's drawn stroke and repaints the view.
		mFloatDrawable.clearDraw();
		invalidate();
	}


	/**
	 * Same rounding as FloatDrawable: dp times density plus 0.5, truncated to an int.
	 */
	public int dipTopx(Context context,float dpValue){
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dpValue * scale + 0.5f); 
	}
}
