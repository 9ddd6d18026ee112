/*
 * A TextView that draws its text through the matrix held in the public fmRotate field. Callers
 * change the matrix in place, and the change shows on the next draw.
 */
package com.brarevo.iwatermark.createtextengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class WMTextView extends TextView 
{
    /**
     * Starts as the identity matrix and is read on every onDraw. Changes take effect only after
     * the view is redrawn.
     */
    public Matrix fmRotate;

    public WMTextView (Context context) 
	{
		super(context);
		fmRotate = new Matrix();
	}
	
	public WMTextView (Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		fmRotate = new Matrix();
	}

    public WMTextView (Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		fmRotate = new Matrix();
	}

    /**
     * Adds up left offsets up the parent chain until the parent is the root view. For example, a
     * left of 10 inside a parent at 30 whose parent is the root gives 40. Every parent below the
     * root must be a View for the cast to hold.
     */
    public int getRelativeLeft(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Same walk as getRelativeLeft, but it adds up top offsets.
     */
    public int getRelativeTop(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        // save and restore confine the matrix to this draw. concat applies it on top of any
        // transform the canvas already has.
        canvas.save();

        canvas.concat(fmRotate);

        super.onDraw(canvas);

        canvas.restore();
    }
}
