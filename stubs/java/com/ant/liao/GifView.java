// Stand-in for the com.ant.liao GIF view library (no package of it is served): a small working
// view that shows the given drawable as a still image (not animated), sized to the dimension set.
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

	// COVER: the image covers the whole content area; with no type set it keeps the shown size
	public enum GifImageType {
		COVER
	}

	private Drawable image;
	private int showWidth;
	private int showHeight;
	private GifImageType imageType;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		image = getContext().getDrawable(resId);
		requestLayout();
		invalidate();
	}

	public void setShowDimension(int width, int height) {
		if (width > 0 && height > 0) {
			showWidth = width;
			showHeight = height;
			requestLayout();
			invalidate();
		}
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
		invalidate();
	}

	private int shownWidth() {
		return showWidth > 0 ? showWidth : image == null ? 0 : Math.max(image.getIntrinsicWidth(), 0);
	}

	private int shownHeight() {
		return showHeight > 0 ? showHeight : image == null ? 0 : Math.max(image.getIntrinsicHeight(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				resolveSize(shownWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(shownHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image == null) {
			return;
		}
		int left = getPaddingLeft();
		int top = getPaddingTop();
		if (imageType == GifImageType.COVER) {
			image.setBounds(left, top, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		} else {
			image.setBounds(left, top, left + shownWidth(), top + shownHeight());
		}
		image.draw(canvas);
	}
}
