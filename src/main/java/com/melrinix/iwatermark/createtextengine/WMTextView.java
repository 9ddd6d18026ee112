/*
 * A TextView that draws its content through a public transformation matrix, with helpers that add
 * up a view's offsets along its parent chain.
 */
package com.melrinix.iwatermark.createtextengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class WMTextView extends TextView {
	 	
  public WMTextView(Context context) {
    super(context);
  }
  
  public WMTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public WMTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
 
  /**
   * Starts as the identity, so drawing is unchanged until a caller alters it; it is read on every
   * draw.
   */
  public Matrix	fmRotate = new Matrix();
  
  /**
   * Adds each view's left to its parents' until the parent is the root view; a left of 10 inside a
   * parent at 30 under the root gives 40.
   */
  public int getRelativeLeft(View myView) {
    if (myView.getParent() == myView.getRootView())
      return myView.getLeft();
    else
      return myView.getLeft() + getRelativeLeft((View) myView.getParent());
  }
 
  public int getRelativeTop(View myView) {
    if (myView.getParent() == myView.getRootView())
      return myView.getTop();
    else
      return myView.getTop() + getRelativeTop((View) myView.getParent());
  }
 
  
  /**
   * The matrix applies only between save and restore, so later drawing on the same canvas is
   * unaffected.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    // Save the placement of the textview
	  
    canvas.save();    
    
    canvas.concat(fmRotate);
    
    super.onDraw(canvas);
    // Restore the placement of the textview
    
    canvas.restore();
  }
}
