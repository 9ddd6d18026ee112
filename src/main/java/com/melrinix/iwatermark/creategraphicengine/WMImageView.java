/*
 * An ImageView that draws its content through the public fmRotate matrix and can report the
 * displayed image size, which it derives from the drawable's intrinsic size and the current image
 * matrix's scale. Changes to fmRotate take effect on the next draw. A registered listener is
 * called after every measure pass.
 */
package com.melrinix.iwatermark.creategraphicengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that draws through an extra transform and reports the image's on-screen size.
 */
public class WMImageView extends ImageView
{
	public Matrix fmRotate = new Matrix(); //变换矩阵
	private int fiActualImageWidth;  //实际宽度
	private int fiActualImageHeight; //实际高度
	private OnWMMeasuredListener foWMMListener = null;
	public WMImageView(Context context)
	{
		super(context);
		fiActualImageWidth  = 0;
		fiActualImageHeight = 0;		
	}
	public WMImageView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		fiActualImageWidth  = 0;
		fiActualImageHeight = 0;
	}
	public WMImageView(Context context,AttributeSet attrs,int iStyleID)
	{
		super(context,attrs,iStyleID);
		fiActualImageWidth  = 0;
		fiActualImageHeight = 0;
		
	}
	public void setOnWMMeasuredListener(OnWMMeasuredListener aOnWMMeasuredListener)
	{
		foWMMListener = aOnWMMeasuredListener;
	}
	/**
	 * Adds getLeft at each step up the parent chain until the parent is the root view, which gives
	 * the offset within the root. Each parent is cast to View.
	 */
	public int getRelativeLeft(View myView)
	{
		if(myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft() + getRelativeLeft((View)myView.getParent());
	}
	public int getRelativeTop(View myView)
	{
		if(myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View)myView.getParent());
	}		
	// The image matrix is set up at the layout that follows a measure, so the size is read from
	// the matrix in force now.
	public int getActualImageWidth()
	{
		measureActualImage();
		return fiActualImageWidth;
	}
	public int getActualImageHeight()
	{
		measureActualImage();
		return fiActualImageHeight;
	}
	public interface OnWMMeasuredListener
	{
		public void onWMMeasured(ImageView AImageView);
	}
	@Override
	protected void onDraw(Canvas canvas) 
	{
		canvas.save();
		// Concatenating keeps the canvas's existing transform, so fmRotate applies in this view's
		// coordinates. It changes only drawing, not layout or the view's bounds.
		canvas.concat(fmRotate); //根据变换矩阵转动画布
		super.onDraw(canvas); //此处绘制旋转后的Bitmap
		canvas.restore();
	}	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
        // Fires after every measure, which can happen several times per layout.
        if(foWMMListener != null)
        {
        	foWMMListener.onWMMeasured(this);
        }
	}
	/**
	 * Reads only the scale entries, so any rotation or skew in the image matrix is not reflected.
	 * For example, a 200x100 drawable at scale 1.5 reports 300x150. With no drawable, the last
	 * values are kept, starting at 0.
	 */
	private void measureActualImage()
	{
		float[] f = new float[9];
		getImageMatrix().getValues(f);
		float scaleX = f[Matrix.MSCALE_X];
        float scaleY = f[Matrix.MSCALE_Y];
		Drawable d = getDrawable();
        if(d != null)
        {
            int origW = d.getIntrinsicWidth();
            int origH = d.getIntrinsicHeight();
            fiActualImageWidth  =Math.round(origW * scaleX);
            fiActualImageHeight =Math.round(origH * scaleY);
        }
	}
}
