/*
 * Draws a finger smear as a thick blue path, with a dashed red box around the smeared area, both
 * kept inside the rectangle given by setMaxRect. setStart stores the start point and opens a
 * contour there, and setNext clamps each new point and widens the smear bounds. draw then appends
 * one smoothed segment toward that point, and outlines the padded box from getRect. clearDraw
 * empties the path and the bounds for a new smear. setMaxRect must come before setStart or
 * setNext, and a path must exist (through setPath, getPath or a draw) before setStart or
 * clearDraw, because they use maxRect and path without a null check.
 */
package com.vallevan.layout.fpyz.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SmearFloatDrawable extends Drawable{ 
        
        /**
         * Shared with the caller through setPath and getPath; setStart opens contours in it and
         * draw appends segments to it.
         */
        private Path path = null;
        /**
         * Previous point for draw, first set by setStart without clamping; it is the control point
         * of the next quadratic segment.
         */
        private float mx,my;
        /**
         * Latest clamped point from setNext; if setNext runs twice before a draw, only the second
         * point is used.
         */
        private float nextx,nexty;
        /**
         * Border size in dp, turned into pixels by dipTopx.
         */
        private int offset = 100; 
        private Paint mLinePaint;
        private Paint mRectPaint;
        private Context mContext;
		private Rect maxRect;
		/**
		 * Smear extremes in maxRect coordinates; clearDraw sets all four to zero, and a zero right
		 * or bottom means not yet seeded.
		 */
		private float maxLX, maxRX, maxTY, maxBY;
		
        
        public SmearFloatDrawable(Context context){
                mLinePaint = new Paint();
                mLinePaint.setARGB(200, 50, 50, 50);
                mLinePaint.setStyle(Paint.Style.STROKE);
                mLinePaint.setAntiAlias(true);
                mLinePaint.setStrokeCap(Paint.Cap.ROUND);
                mLinePaint.setAlpha(120);
                mLinePaint.setStrokeWidth(40);
                mLinePaint.setColor(Color.BLUE);
                
                mRectPaint = new Paint();
                mRectPaint.setARGB(200, 50, 50, 50);
                mRectPaint.setStrokeWidth(5);
                mRectPaint.setStyle(Paint.Style.STROKE);
                mRectPaint.setAntiAlias(true);
                mRectPaint.setColor(Color.RED);
                // The intervals alternate on and off lengths (1 on, 2 off, 4 on, 8 off), starting
                // 1 unit into the pattern.
                PathEffect effects = new DashPathEffect(new float[]{1,2,4,8}, 1);
                mRectPaint.setPathEffect(effects);

                this.mContext=context;
        }
        
		/**
		 * Clamps the point into maxRect, then grows the smear bounds. A right or bottom bound of 0
		 * means unset (a left or top one may be maxRect's edge at 0), so the first call after
		 * clearDraw seeds all four from the stroke start (mx, my), not from x, y.
		 */
		public void setNext(float x, float y) {
			// 超出指定区域
			if (maxRect.left >= x) {
				x = maxRect.left;
			} else if (maxRect.right <= x) {
				x = maxRect.right;
			}
			if (maxRect.top >= y) {
				y = maxRect.top;
			} else if (maxRect.bottom <= y) {
				y = maxRect.bottom;
			}

			/* 获取涂抹矩形区域 */
			// 左
			if (maxRX != 0) {
				// Example after clearDraw: setStart(50,60) then setNext(80,40) seeds all four
				// bounds from (50,60); a following setNext(90,30) widens them to left 50, right
				// 90, top 30, bottom 60.
				maxLX = Math.min(maxLX, x);
			} else {
				maxLX = mx;
			}

			// 右
			if (maxRX != 0) {
				maxRX = Math.max(maxRX, x);
			} else {
				maxRX = mx;
			}
			// 上
			if (maxBY != 0) {
				maxTY = Math.min(maxTY, y);
			} else {
				maxTY = my;
			}
			// 下
			if (maxBY != 0) {
				maxBY = Math.max(maxBY, y);
			} else {
				maxBY = my;
			}
			// Kept for the next draw, which reads this point and does not reset it.
			nextx = x;
			nexty = y;
		}
        
        public void setStart(float x,float y){
        	// Stored before clamping, because draw uses mx and my as the previous point, while the
        	// path opens at the clamped point.
        	mx=x;
        	my=y;
        	
			// 超出指定区域
			if (maxRect.left >= x) {
				x = maxRect.left;
			} else if (maxRect.right <= x) {
				x = maxRect.right;
			}
			if (maxRect.top >= y) {
				y = maxRect.top;
			} else if (maxRect.bottom <= y) {
				y = maxRect.bottom;
			}
			path.moveTo(x, y);
        }
        
        public void clearDraw(){
        	path.reset();
        	// With the bounds zeroed, the next setNext reseeds them, and getRect returns
        	// Rect(0,0,0,0) unless maxRect's right or bottom is under 30.
        	maxLX = maxTY = maxRX = maxBY = 0;
        }
        
        public Rect getRect(){
        	// mwidth and mhight end up as right and bottom coordinates, not sizes. The bounds get
        	// 30 px of padding, floored at 0 and capped at maxRect's right and bottom: with right
        	// 1000, a maxRX of 500 gives 530, while 990 would give 1020, so 1000 is kept.
        	int mwidth, mhight;
    		if (maxRect == null) {
    			mwidth = mhight = 0;
    		} else {
    			mwidth = maxRect.right;
    			mhight = maxRect.bottom;
    		}
    		// The cast truncates first: a maxLX of 20.7 gives 20 - 30 = -10, which is raised to 0.
    		int lx = ((int) maxLX - 30) < 0 ? 0 : (int) maxLX - 30;
    		int ty = ((int) maxTY - 30) < 0 ? 0 : (int) maxTY - 30;
    		// 超出右、下边界时保留区域边界
    		if (((int) maxRX + 30) <= mwidth) {
    			// An unseeded right or bottom edge stays at 0 instead of padding out to 30.
    			mwidth = (maxRX == 0) ? 0 : (int) maxRX + 30;
    		}
    		if (((int) maxBY + 30) <= mhight) {
    			mhight = (maxBY == 0) ? 0 : (int) maxBY + 30;
    		}
    		return new Rect(lx, ty, mwidth, mhight);
        }
        
        public int getBorderWidth(){
        	// Example: at density 2 the 100 dp border is 200 px.
        	return dipTopx(this.mContext, offset);
        }

        public void setPath(Path path){
        	this.path = path;
        }

        public int getBorderHeight(){
        	return dipTopx(this.mContext, offset);
        }
        
        public Path getPath(){
        	if(path==null){
        		path = new Path();
        	}
        	return this.path;
        }
        
        @Override
        public void draw(Canvas canvas)
        {
                // Created lazily so that draw works before any setPath.
                if(path==null){
                	path = new Path();
                }

        		float x = nextx;
        		float y = nexty;
        		final float previousX = mx;
        		final float previousY = my;

        		// Moves under 3 px on both axes add nothing and keep mx and my, so small jitter
        		// builds up until one segment covers it. Each segment bends toward the previous
        		// point and ends halfway to the new one: previous (10,10) and new (20,14) give
        		// quadTo with control (10,10) and end (15,12), and (20,14) becomes the next
        		// previous point.
        		final float dx = Math.abs(x - previousX);
        		final float dy = Math.abs(y - previousY);
        		
        		if (dx >= 3 || dy >= 3) {
        			float cX = (x + previousX) / 2;
        			float cY = (y + previousY) / 2;

        			path.quadTo(previousX, previousY, cX, cY);

        			mx = x;
        			my = y;
        		}

        		canvas.drawPath(path, mLinePaint);
        		// The box is recomputed from the current bounds on every draw.
        		canvas.drawRect(getRect(), mRectPaint);
        }

        @Override
        public void setAlpha(int alpha)
        {
        }

        @Override
        public int getOpacity()
        {
                return 0;
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
        }
        
        @Override
        public void setBounds(Rect bounds){
                // Grows the bounds by half the border on every side, for example 100 px each way
                // at density 2.
                super.setBounds(new Rect(bounds.left - dipTopx(this.mContext, offset)/2, bounds.top - dipTopx(this.mContext, offset)/2, bounds.right + dipTopx(this.mContext, offset)/2, bounds.bottom + dipTopx(this.mContext, offset)/2));
        }
        
        /** 
    	 * 根据手机的分辨率从 dip 的单位 转成为 px
    	 */
    	 public int dipTopx(Context context,float dpValue){
    		 // Adding 0.5 before the int cast rounds to the nearest pixel: 33 dp at density 1.5 is
    		 // 49.5, which gives 50.
    		 final float scale=context.getResources().getDisplayMetrics().density;
        	 return (int) (dpValue*scale+0.5f);
    	 }

		public Rect getMaxRect() {
			return maxRect;
		}

		public void setMaxRect(Rect maxRect) {
			this.maxRect = maxRect;
		}
}
