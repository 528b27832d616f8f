/*
 * Draws a four-corner crop frame as an outline with a translucent dot on each corner, and answers
 * whether a touch point lies inside that frame. The corners live in eight float fields, laid out
 * top-left, bottom-left, bottom-right, top-right. setBounds pads the bounds by half of the
 * `offset` margin. validatePath then builds the default corners that same half-margin inside, so
 * on first use the corners sit on the rectangle that was passed in. The corner setters, getPath
 * and draw all rebuild one shared `path` from the fields, and getPointList hands the corners out
 * as OpenCV points.
 */
package com.vallevan.layout.fpyz.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class FloatDrawable extends Drawable{
	 /**
	  * 裁剪框4个点的坐标
	  */
	 private float startpointX;   
	 private float startpointY;
	 private float OnepointX ;
	 private float OnepointY ;
	 private float TwopointX ;
	 private float TwopointY ;
	 private float ThreepointX ;
	 private float ThreepointY ;
	 
	 //裁剪框4个边的path
	 private Path leftpath = new Path(); 
	 private Path rightpath = new Path(); 
	 private Path toppath = new Path(); 
	 private Path bottompath = new Path(); 
	 
	 /**
	  * 裁剪框的path
	  */
	private Path path =null ;
	
	/**
	 * 裁剪框畫筆
	 */
	private Paint mLinePaint = new Paint();
	private Paint mLinePaint2 = new Paint();
	private Paint mLinePaint3 = new Paint();
	
	
	private Context mContext;
	/**
	 * Margin in dp. Half of its pixel value pads the bounds in setBounds and insets the default
	 * corners, so the two cancel out.
	 */
	private int offset=100;
	
	public FloatDrawable(Context context){
		mLinePaint.setARGB(200, 50, 50, 50);
		mLinePaint.setStrokeWidth(2.0f);
		mLinePaint.setStyle(Style.STROKE);
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(Color.WHITE);
		
		mLinePaint2.setARGB(200, 50, 50, 50);
		mLinePaint2.setStrokeWidth(7.0f);
		mLinePaint2.setAntiAlias(true);
		mLinePaint2.setColor(Color.WHITE);
		mLinePaint2.setAlpha(100);

		mLinePaint3.setARGB(200, 50, 50, 50);
		mLinePaint3.setStrokeWidth(7.0f);
		mLinePaint3.setStyle(Style.STROKE);
        mLinePaint3.setAntiAlias(true);
        mLinePaint3.setColor(Color.RED);
        
        // Every dipTopx call reads display density through this context, so it must be usable
        // before bounds are set or drawing starts.
        mContext=context;
    }
	
	/**
	 * Returns the full margin in pixels, the same value as getBorderHeight; for example, at
	 * density 2 this gives 200.
	 */
	public int getBorderWidth(){
		return dipTopx(mContext, offset);
	}
	
	public void setPath(Path path){
		// A non-null path makes validatePath skip the default corner layout, but draw still resets
		// this path and rebuilds it from the corner fields.
		this.path = path;
		invalidateSelf();
	}
	
	public int getBorderHeight(){
		return dipTopx(mContext, offset);
	}

	//设置左上角顶点坐标
	public void setStartPonit(float startpointX,float startpointY){
		validatePath();// 先按边界建好选框，再放这一点
		this.startpointX=startpointX;
		this.startpointY=startpointY;
		path=redraw();
	}
	
	//根据点位信息来更新Rect中点的位置
	public void setOnePoint(float onepointX,float onepointY){
		validatePath();
		this.OnepointX=onepointX;
		this.OnepointY=onepointY;
		path=redraw();
	}
	
	//根据点位信息来更新Rect中点的位置
	public void setTwoPoint(float twopointX,float twopointY){
		validatePath();
		this.TwopointX=twopointX;
		this.TwopointY=twopointY;
		path=redraw();
	}
	
	public Path getLeftPath(){
		// Each edge getter reuses its own Path field, so the returned object is rewritten by the
		// next call. Left runs start→One, right Two→Three, top start→Three, bottom One→Two.
		leftpath.reset(); 
		leftpath.moveTo(startpointX, startpointY); 
		leftpath.lineTo(OnepointX, OnepointY); 
		leftpath.close();
		return leftpath;
	}
	
	public Path getRightPath(){
		rightpath.reset(); 
		rightpath.moveTo(TwopointX, TwopointY); 
		rightpath.lineTo(ThreepointX, ThreepointY); 
		rightpath.close();
		return rightpath;
	}
	
	public Path getTopPath(){
		toppath.reset(); 
		toppath.moveTo(startpointX, startpointY); 
		toppath.lineTo(ThreepointX, ThreepointY); 
		toppath.close();
		return toppath;
	}
	
	public Path getBottomPath(){
		bottompath.reset(); 
		bottompath.moveTo(OnepointX, OnepointY); 
		bottompath.lineTo(TwopointX, TwopointY); 
		bottompath.close();
		return bottompath;
	}
	
	//根据点位信息来更新Rect中点的位置
	public void setThreePoint(float threepointX,float threepointY){
		validatePath();
		this.ThreepointX=threepointX;
		this.ThreepointY=threepointY;
		path=redraw();
	}
	
	public Path getPath() {
		// Guarantees the default corners exist before returning, so callers never get null.
		validatePath();
		return path;
	}
	
	
	/**
	 * 初始化裁剪框path
	 */
	private void validatePath() {
		// Runs only once, while path is null; later calls leave the corners alone. For example, at
		// density 2 the half-margin is 100, so bounds (-50,-50,450,550) give corners (50,50),
		// (50,450), (350,450), (350,50).
		if (path == null) {
			int left = getBounds().left;
			int top = getBounds().top;
			int right = getBounds().right;
			int bottom = getBounds().bottom;

			path = new Path();
			startpointX=dipTopx(mContext, offset) / 2 + left; 
			startpointY=dipTopx(mContext, offset) / 2 + top;
			OnepointX=dipTopx(mContext, offset) / 2 + left;
			OnepointY=bottom - dipTopx(mContext, offset) / 2;
			TwopointX=right - dipTopx(mContext, offset) / 2;
			TwopointY=bottom - dipTopx(mContext, offset) / 2;
			ThreepointX=right-dipTopx(mContext, offset) / 2;
			ThreepointY=dipTopx(mContext, offset) / 2 + top;

			path.moveTo(startpointX,startpointY);
			path.lineTo(OnepointX, OnepointY);
			path.lineTo(TwopointX, TwopointY);
			path.lineTo(ThreepointX, ThreepointY);
			path.close();
		}
	}
	 
	 //根据4个点的坐标更新path
	private Path redraw() {
		validatePath();
		 // Clears the shared path in place and traces the corners in field order, so the same
		 // instance is returned and stored back.
		 path.reset();
         path.moveTo(startpointX,startpointY);
         path.lineTo(OnepointX, OnepointY);
         path.lineTo(TwopointX, TwopointY);
         path.lineTo(ThreepointX, ThreepointY);
         path.close();		
		return path;
	 }
	
	//获取裁剪框4个点的坐标
	public List<org.opencv.core.Point> getPointList(){
		// Order matches the fields: start, One, Two, Three. The values are in drawable
		// coordinates, not image pixels, and each call builds new Point objects.
		List<org.opencv.core.Point> list = new ArrayList<>();
		org.opencv.core.Point point1 = new org.opencv.core.Point();
		point1.x=startpointX;
		point1.y=startpointY;
		list.add(point1);
		
		org.opencv.core.Point point2 = new org.opencv.core.Point();
		point2.x=OnepointX;
		point2.y=OnepointY;
		list.add(point2);
		
		org.opencv.core.Point point3 = new org.opencv.core.Point();
		point3.x=TwopointX;
		point3.y=TwopointY;
		list.add(point3);
		
		org.opencv.core.Point point4 = new org.opencv.core.Point();
		point4.x=ThreepointX;
		point4.y=ThreepointY;
		list.add(point4);
		return list;
	}

	@Override
	public void draw(Canvas canvas) {
		validatePath();
		// The path is rebuilt on every frame, so corners changed through the plain field setters
		// still show up here.
		path=redraw();
		canvas.drawPath(path, mLinePaint);//画裁剪框
		//画裁剪框4个角点颜色
		canvas.drawCircle(startpointX, startpointY, 20, mLinePaint2);
		canvas.drawCircle(OnepointX, OnepointY, 20, mLinePaint2);
		canvas.drawCircle(TwopointX, TwopointY, 20, mLinePaint2);
		canvas.drawCircle(ThreepointX, ThreepointY, 20, mLinePaint2);
	}
	

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}
	
	@Override
    public void setBounds(Rect bounds) {
        // Widens every side by half the margin. For example, at density 2, bounds (50,50,350,450)
        // are stored as (-50,-50,450,550).
        super.setBounds(
                new Rect(bounds.left - ((dipTopx(mContext, offset) / 2)), bounds.top - ((dipTopx(mContext, offset) / 2)),
                        bounds.right  + ((dipTopx(mContext, offset) / 2)), bounds.bottom  + ((dipTopx(mContext, offset) / 2)))
                );
        invalidateSelf();
    }
	
	public int dipTopx(Context context,float dpValue){
		final float scale = context.getResources().getDisplayMetrics().density; 
		// Adding 0.5 before the int cast rounds to the nearest pixel: 100dp at density 1.5 gives
		// 150.5, which becomes 150.
		return (int) (dpValue * scale + 0.5f); 
	}
	
	
	/**
	 * Ray casting: counts the frame edges that a horizontal ray from the point crosses to its
	 * right. For square corners (0,0),(0,10),(10,10),(10,0) and the point (5,5), only the edge at
	 * x=10 counts, giving 1, so the result is true.
	 */
	public boolean contain(float curx,float cury) { 
		int nCount = 4;//多边形的顶点数 
		Point pCur = new Point(curx, cury); 
		Point pLT = new Point(startpointX, startpointY); 
		Point pLB = new Point(OnepointX, OnepointY); 
		Point pRB = new Point(TwopointX, TwopointY); 
		Point pRT = new Point(ThreepointX, ThreepointY);
		
		Point[] RectPoints = new Point[]{pLT,pLB,pRB,pRT};
		//依次判断多边形的每条边
		//求解 pCur 向右射线 与多边形的交点数 
		int nCross = 0;
		for (int i = 0; i < nCount; i++) { 
			Point pStart = RectPoints[i]; 
			Point pEnd = RectPoints[(i + 1) % nCount];
			// 求解 y=p.y 与 p1p2 的交点 
			// p1p2 与 y=p0.y平行 
			if (pStart.y == pEnd.y){ 
				 continue; 
			}
			// 交点在p1p2延长线上 
			if((pCur.y < Math.min(pStart.y, pEnd.y))){ 
				continue; 
			} 
			// 交点在p1p2延长线上 
			if ((pCur.y > Math.max(pStart.y, pEnd.y))) { 
				  continue; 
			} 
			// 求交点的 X 坐标 
			double x = (double) (pCur.y - pStart.y) * (pEnd.x - pStart.x) / (pEnd.y - pStart.y) + pStart.x; 
			// 只统计单边交点 
			if ( x > pCur.x ) { 
				nCross++; 
			} 
		}
		// 单边交点为偶数，点在多边形之外 
		return (nCross % 2 == 1); 
	} 
	
	
	
	/**
	 * 取边线上的点
	 */
    @Deprecated
	public Point getLineEnd(Point startP,Point endP){
		// Step length in pixels: half the margin minus 8.
		float increament = dipTopx(mContext, offset)/2-8;
		Point p=new Point();
		if(startP.y!=endP.y && startP.x!=endP.x){
			float k = (startP.y-endP.y)/(startP.x-endP.x);
			float b = startP.y - startP.x*k;
			if(startP.x>endP.x){
				float x=startP.x,y=startP.y;
				if(k*k==increament){
					p.x=(y*y+increament*x*x-b*b)/2*k*b;
					p.y=p.x*k+b;
				}else{
					float temp1 = (float) ((-Math.sqrt(((y*y-increament*x*x-b*b) * (k * k - increament)) + (k*k*b*b)) - k*b) / (k*k-increament));
					float temp2 = (float) ((Math.sqrt(((y*y-increament*x*x-b*b) * (k * k - increament)) + (k*k*b*b)) - k*b) / (k*k-increament));
					p.x=temp1;
					p.y=p.x*k+b;
				}
			}else{
				float x=startP.x,y=startP.y;
				if(k*k==increament){
					p.x=(y*y-increament*x*x-b*b)/2*k*b;
					p.y=p.x*k+b;
				}else{
					float temp1 = (float) ((-Math.sqrt(((y*y-increament*x*x-b*b) * (k * k - increament)) + (k*k*b*b)) - k*b) / (k*k-increament));
					float temp2 = (float) ((Math.sqrt(((y*y-increament*x*x-b*b) * (k * k - increament)) + (k*k*b*b)) - k*b) / (k*k-increament));
					p.x=temp2;
					p.y=p.x*k+b;
				}
			}
		}else if(startP.y==endP.y){
			//纵坐标一样
			if(startP.x>endP.x){
				 p.x=startP.x-increament;
				 p.y=startP.y;
			}else{
				p.x=startP.x+increament;
				p.y=startP.y;
			}
		}else if(startP.x==endP.x){
			//横坐标一样
			if(startP.y>endP.y){
				p.x=startP.x;
				p.y=startP.y-increament;
			}else{
				p.x=startP.x;
				p.y=startP.y+increament;
			}
		}
		return p;
	}
	
	/**
	 * Non-static inner class, so instances need an enclosing FloatDrawable; contain and getLineEnd
	 * use it for float coordinates.
	 */
	class Point  { 
		public float x;
		public float y; 
		public Point(){
			
		}
		
		public Point(float x,float y){
			this.x=x;
			this.y=y;
		}
	}

	public float getStartpointX() {
		return startpointX;
	}

	/**
	 * These single-field setters do not touch the path. If the path does not exist yet, the next
	 * validatePath overwrites them with the defaults.
	 */
	public void setStartpointX(float startpointX) {
		this.startpointX = startpointX;
	}

	public float getStartpointY() {
		return startpointY;
	}

	public void setStartpointY(float startpointY) {
		this.startpointY = startpointY;
	}

	public float getOnepointX() {
		return OnepointX;
	}

	public void setOnepointX(float onepointX) {
		OnepointX = onepointX;
	}

	public float getOnepointY() {
		return OnepointY;
	}

	public void setOnepointY(float onepointY) {
		OnepointY = onepointY;
	}

	public float getTwopointX() {
		return TwopointX;
	}

	public void setTwopointX(float twopointX) {
		TwopointX = twopointX;
	}

	public float getTwopointY() {
		return TwopointY;
	}

	public void setTwopointY(float twopointY) {
		TwopointY = twopointY;
	}

	public float getThreepointX() {
		return ThreepointX;
	}

	public void setThreepointX(float threepointX) {
		ThreepointX = threepointX;
	}

	public float getThreepointY() {
		return ThreepointY;
	}

	public void setThreepointY(float threepointY) {
		ThreepointY = threepointY;
	}
}
