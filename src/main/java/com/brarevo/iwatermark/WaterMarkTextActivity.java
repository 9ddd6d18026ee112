/*
 * Lets the user place one text watermark over the currently selected photo, style it, drag,
 * pinch-resize and twist it by touch, and save the text view alone as a PNG along with a database
 * row. The text entry, list pick, size, font, preset position and pinch paths each re-measure the
 * text. Each then sizes ftvWM as a padded square wide enough to hold the text at any rotation,
 * sets its margins, padding and gravity, and rotates its fmRotate matrix about the box center.
 * Shared fields carry the current text, top-left offset, size, opacity, color, alignment and angle
 * between these paths. The style buttons and Save stay disabled until text is first set.
 */
package com.brarevo.iwatermark;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brarevo.iwatermark.createtextengine.AngleEngine;
import com.brarevo.iwatermark.createtextengine.Font;
import com.brarevo.iwatermark.createtextengine.FontEngine;
import com.brarevo.iwatermark.createtextengine.OpacityEngine;
import com.brarevo.iwatermark.createtextengine.PositionEngine;
import com.brarevo.iwatermark.createtextengine.TextEngine;
import com.brarevo.iwatermark.createtextengine.TextSizeEngine;
import com.brarevo.iwatermark.createtextengine.WMTextView;
import com.brarevo.iwatermark.objects.FileData;
import com.brarevo.iwatermark.objects.SelectedImages;
import com.brarevo.iwatermark.utils.CommonsLib;
import com.brarevo.iwatermark.utils.FileFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The editor panels are rebuilt on every button press; only the size and angle engines are kept in
 * fields, because pinch gestures push values into them.
 */
public class WaterMarkTextActivity extends SherlockActivity {
	// Member Variables /////////////////////////////
		private RelativeLayout frlPhotoContainer,
							   frlListViewContainer,
							   frlEditContaner,
							   frlEditTextContaner,
							   frlNavigationContainer;
		
		/**
		 * Shows the photo; its width and height are the reference for preset positions and are
		 * stored with each save.
		 */
		private ImageView fimgPhoto;
		
		/**
		 * fflPhotoFrame is resized to the photo's measured size on first draw, and its width and
		 * height decide when a layout overflows; fflWMFrame is the parent that holds ftvWM.
		 */
		private FrameLayout fflPhotoFrame,
							fflWMFrame;
		
		/**
		 * The single watermark view; every layout path sets its size and margins, and savePhoto
		 * draws it into the saved bitmap.
		 */
		private WMTextView ftvWM;
		
		private ListView flvWaterMarks;
		
		private Button fbtnEdit,
					   fbtnWaterMarks,
					   fbtnSave,
					   fbtnText,
					   fbtnFont,
					   fbtnSize,
					   fbtnOpacity,
					   fbtnColor,
					   fbtnAngle,
					   fbtnPosition;
		
		private WaterMarkAdapter fWaterMarkAdapter;
		/**
		 * Filled once from the database by getTextList and shared with the adapter, which reads it
		 * by position.
		 */
		private ArrayList<String> falFileNames;			//used to store watermark text list;
		/**
		 * fbFirstLoad lets the pre-draw listener size the photo frame just once; fbCanDrag and
		 * fbCanZoom select what ACTION_MOVE does, and the touch handler never sets both at once.
		 */
		private boolean fbFirstLoad    = true,
						fbLvShown      = false,	//whether watermark text list is shown or not
						fbTOptShown    = false,	//whether Text Option Area is shown or not 
						fbTEdtShown    = false,
						fbCanDrag      = false,
						fbCanZoom      = false;
		
		/**
		 * Null until the Size or Angle button is first pressed; once set, pinch gestures mirror
		 * size and angle into them and setTouchOwned reaches them.
		 */
		private TextSizeEngine fTextSizeEngine = null;
		private AngleEngine fAngleEngine = null;
		
		/**
		 * fiCurObjX/Y are ftvWM's left and top margins inside its frame and may go negative so the
		 * padding lands outside the photo; fiCurPointX/Y hold the last raw screen touch point for
		 * drag deltas; the object and photo sizes are snapshots taken when a finger goes down, and
		 * the object size is refreshed during a pinch.
		 */
		private int fiCurWMIndex = -1,
					fiCurObjX    = 0,			//current coordinate x of text object
					fiCurObjY    = 0,
					fiCurPointX  = 0,			//current coordinate x of touch (reference)
					fiCurPointY  = 0,
					fiObjWidth   = 0,
					fiPhotoWidth = 0,
					fiObjHeight  = 0,
					fiPhotoHeight= 0;
		
		
		/**
		 * ffOldDistance is the finger spacing when the second finger lands and is the base of the
		 * zoom ratio; ffCurSlope is the slope of the line between the two fingers at that moment,
		 * the base of the rotation.
		 */
		private float ffOldDistance = 0,
					  ffNewDistance = 0,
					  ffCurSlope    = 0;
		
		/**
		 * Rotation in degrees without the 180 offset: fdPrevAngle is the committed rotation, added
		 * to on each finger lift or set by the angle editor, and fdPrimeAngle is the extra turn of
		 * the pinch in progress.
		 */
		private double fdPrevAngle = 0,
					   fdPrimeAngle = 0;
		
		private String fsCurText = "";
		private Font ffCurFont_ = null;
		private Typeface ftfCurFont = Typeface.DEFAULT_BOLD;
		/**
		 * fiTempSize is the working size during a pinch, copied into fiCurSize on finger lift;
		 * sizes are in sp. fiCurAngle stores the rotation plus 180, so the initial 180 means no
		 * rotation and every rotate call subtracts 180.
		 */
		private int fiTempSize = 30,
					fiCurSize = 30,
					fiCurOpacity = 255,
					fiCurColor = Color.rgb(255, 0, 0),
					fiCurAngle = 180;
		/**
		 * Preset position as column and row indexes, 0, 1 or 2 for left, center and right and for
		 * top, center and bottom, read by the switches in the position-change handler.
		 */
		private Point fiCurCoord = new Point(0, 0);
		/**
		 * True until the first text is placed; that first placement shifts the box up and left by
		 * its padding so the visible text starts at the current offset.
		 */
		private boolean fbFirstText = true;
		private Paint.Align fiCurTextAlign = Paint.Align.LEFT;
		
		/**
		 * Font catalogue, built by getCustomFonts on the first Font press and reused afterwards.
		 */
		private ArrayList<Font> FFontList = null;
		
		/**
		 * Routes each press by comparing the clicked view with the button fields; each editor
		 * branch hides the button panel, slides in the editor area, clears it and inflates
		 * edit_text into it before the engine fills it in.
		 */
		private View.OnClickListener FButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button caller = (Button)v;
				if(caller == fbtnEdit){
					EditWork();
				}
				else if(caller == fbtnWaterMarks){
					WaterMarksWork();
				}
				else if(caller == fbtnSave){
					SaveWork();
				}
				else if(caller == fbtnText){
					animateHideEdit();
					animateShowEditText();
					frlEditTextContaner.removeAllViews();
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					inflater.inflate(R.layout.edit_text, frlEditTextContaner);
					
					// TextEngine is started with the current text and alignment, so reopening the
					// editor edits the existing watermark.
					final TextEngine te = new TextEngine();
					te.TextEngineWork(WaterMarkTextActivity.this, frlEditTextContaner);
					te.setText(fsCurText);
					te.setTextAlignment(fiCurTextAlign);
					te.setOnTextDoneListener(new TextEngine.onTextDoneListener() {
						
						@Override
						public void onTextDone(String AText) {
							animateHideEditText();
							final String sText = AText;
							// Blank or whitespace-only text leaves the watermark unchanged; the
							// editor area has already been hidden either way.
							if(!sText.trim().equals("")){
								
								
	                            // The layout work is posted through runOnUiThread; the soft
	                            // keyboard is dismissed from the editor's field before measuring.
	                            runOnUiThread(new Runnable() {
	                                
	                                @Override
	                                public void run() {
	                                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                                    imm.hideSoftInputFromWindow(te.fedtText.getWindowToken(), 0);//hide soft keyboard
	                                    // Measures with the view's current pixel size and
	                                    // typeface: iTextWidth is the widest line and iTextHeight
	                                    // sums ascent plus descent per line, so three lines of 40
	                                    // px give 120.
	                                    Paint paint = new Paint();
	                                    paint.setTextSize(ftvWM.getTextSize());
	                                    paint.setTypeface(ftvWM.getTypeface());
	                                    paint.setTextAlign(fiCurTextAlign);
	                                    int iTextWidth = 0;
	                                    int iTextHeight = 0;
	                                      
	                                    for (String line: sText.split("\n")) {
	                                        int iWidth = (int)paint.measureText(line);
	                                        iTextWidth = (iTextWidth > iWidth) ? iTextWidth : iWidth;
	                                        iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
	                                    }
	                                    
	                                    // The box side starts as the text block's diagonal so the
	                                    // text fits at any rotation, then gains the gap between
	                                    // diagonal and text width plus 20 on each side. For 300 by
	                                    // 40 px text the diagonal is 302, plus (1 + 20) * 2 gives
	                                    // width 344, height 364, side padding 22 and top padding
	                                    // 182 - 20 = 162.
	                                    int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
	                                    iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
	                                    
	                                    int iHeight = iWidth + 20;
	                                    int iPaddingLR = (iWidth - iTextWidth) / 2;
	                                    int iPaddingB = 20;
	                                    int iPaddingT = (iHeight / 2) - (iTextHeight / 2);
	                                    
	                                    // In that example, from offsets 0, 0 the first placement
	                                    // moves to -22, -162, putting the text's top-left at the
	                                    // old origin; later placements move the top up by half the
	                                    // growth in height, keeping the vertical center.
	                                    if(fbFirstText){
	                                            fbFirstText = false;
	                                            fiCurObjX -= iPaddingLR;
	                                            fiCurObjY -= iPaddingT;
	                                    }
	                                    else{
	                                        fiCurObjY -= (iHeight - ftvWM.getHeight()) / 2;
	                                    }
	                                    
	                                    // When the box passes the frame's right or bottom edge,
	                                    // that margin becomes the negative overflow, otherwise 0:
	                                    // frame width 1000, X 800 and width 344 give an end margin
	                                    // of -144.
	                                    int iMarginEnd   = ((fiCurObjX + iWidth) > fflPhotoFrame.getWidth()) ? (fflPhotoFrame.getWidth() - (fiCurObjX + iWidth)) : 0;
	                                    int iMarginBttm  = (fiCurObjY + iHeight) > fflPhotoFrame.getHeight()? (fflPhotoFrame.getHeight() - (fiCurObjY + iHeight)) : 0;
	                                    // Width, height, margins and gravity are all set here,
	                                    // overriding what is copied from the photo frame's params.
	                                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
	                                    flp.setMargins(fiCurObjX, fiCurObjY, iMarginEnd, iMarginBttm);
	                                    flp.gravity = Gravity.TOP | Gravity.LEFT;
	                                    flp.width = iWidth;
	                                    flp.height = iHeight;
	                                    ftvWM.setLayoutParams(flp);
	                                    // Side padding goes only on the aligned side: left for
	                                    // LEFT, right for RIGHT, neither for CENTER, which relies
	                                    // on center gravity within the box width; the top padding
	                                    // centers the block vertically and 20 px pads the bottom.
	                                    ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT)?iPaddingLR:0, iPaddingT, (fiCurTextAlign == Paint.Align.RIGHT)?iPaddingLR:0, iPaddingB);
	                                    ftvWM.setGravity(Gravity.TOP | (fiCurTextAlign == Paint.Align.LEFT? Gravity.LEFT : (fiCurTextAlign == Paint.Align.CENTER)? Gravity.CENTER : Gravity.RIGHT));
	                                    ftvWM.setText(sText);
	                                    fsCurText = sText;
	                                    
	                                    // Rotates about the box center by the stored angle minus
	                                    // the 180 offset, then redraws.
	                                    int ix = iWidth / 2;
	                                    int iy = iHeight / 2;
	                                    
	                                    ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);
	                                    ftvWM.invalidate();
	                                    
	                                    // Text now exists, so the style buttons and Save, disabled
	                                    // in initialResources, are enabled.
	                                    fbtnFont.setEnabled(true);
	                                    fbtnSize.setEnabled(true);
	                                    fbtnOpacity.setEnabled(true);
	                                    fbtnColor.setEnabled(true);
	                                    fbtnAngle.setEnabled(true);
	                                    fbtnPosition.setEnabled(true);
	                                    fbtnSave.setEnabled(true);
	                                    
	                                }
	                            });
	                            
							}
						}
					});
					// Only records the alignment; it takes effect at the next re-layout, such as
					// text done, a size, font or position change, a list pick or a pinch.
					te.setOnAlignListener(new TextEngine.onAlignListener() {
						
						@Override
						public void onAlign(Paint.Align AAlign) {
							
							fiCurTextAlign = AAlign;
							
						}
					});
				}
				else if(caller == fbtnFont){
					
					// Builds the font list on first use and opens the font editor.
					prepareFontEngine();
				}
				else if(caller == fbtnSize){
					animateHideEdit();
					animateShowEditText();
					frlEditTextContaner.removeAllViews();
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					inflater.inflate(R.layout.edit_text, frlEditTextContaner);
					
					// Kept in a field so a pinch can push its size into the editor and
					// setTouchOwned can reach it.
					fTextSizeEngine = new TextSizeEngine();
					fTextSizeEngine.TextSizeEngineWork(WaterMarkTextActivity.this, frlEditTextContaner);
					fTextSizeEngine.setTextSize(fiCurSize);
					fTextSizeEngine.setOnSizeDoneListener(new TextSizeEngine.onSizeDoneListener() {
						
						@Override
						public void onSizeDone() {
							animateHideEditText();
						}
					});
					fTextSizeEngine.setOnSizeChangeListener(new TextSizeEngine.onSizeChangeListener() {
						
						@Override
						public void onSizeChange(int ANewSize) {
							// Both sizes are updated so a later pinch starts from this value;
							// setTextSize takes sp, while the Paint below uses getTextSize, which
							// is in pixels.
							fiCurSize = ANewSize;
							fiTempSize = ANewSize;
							ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, ANewSize);
							
							//Reposition
							//Assume: 20px is added to each side
		                    String sContent = ftvWM.getText().toString();
		                    // Same box arithmetic as text entry, but the top-left offset is kept,
		                    // so the box grows right and down from where it was.
		                    Paint paint = new Paint();
		                    paint.setTextSize(ftvWM.getTextSize());
		                    paint.setTypeface(ftvWM.getTypeface());
		                    paint.setTextAlign(fiCurTextAlign);
		                    int iTextWidth = 0;
		                    int iTextHeight = 0;
		                      
		                    for (String line: sContent.split("\n")) {
		                        int iWidth = (int)paint.measureText(line);
		                        iTextWidth = (iTextWidth > iWidth) ? iTextWidth : iWidth;
		                        iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
		                    }
		                    
		                    int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
		                    iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
		                    
		                    int iHeight = iWidth + 20;
		                    int iPaddingLR = (iWidth - iTextWidth) / 2;
		                    int iPaddingB = 20;
		                    int iPaddingT = (iHeight / 2) - (iTextHeight / 2);
		                    
		                    int iMarginEnd   = ((fiCurObjX + iWidth) > fflPhotoFrame.getWidth()) ? (fflPhotoFrame.getWidth() - (fiCurObjX + iWidth)) : 0;
		                    int iMarginBttm  = (fiCurObjY + iHeight) > fflPhotoFrame.getHeight()? (fflPhotoFrame.getHeight() - (fiCurObjY + iHeight)) : 0;
		                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
		                    flp.setMargins(fiCurObjX, fiCurObjY, iMarginEnd, iMarginBttm);
		                    flp.gravity = Gravity.TOP | Gravity.LEFT;
		                    flp.width = iWidth;
		                    flp.height = iHeight;
		                    ftvWM.setLayoutParams(flp);
		                    ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT)?iPaddingLR:0, iPaddingT, (fiCurTextAlign == Paint.Align.RIGHT)?iPaddingLR:0, iPaddingB);
		                    ftvWM.setGravity(Gravity.TOP | (fiCurTextAlign == Paint.Align.LEFT? Gravity.LEFT : (fiCurTextAlign == Paint.Align.CENTER)? Gravity.CENTER : Gravity.RIGHT));
		                    
		                    
		                    										
		                    int ix = iWidth / 2;
		                    int iy = iHeight / 2;
		                    
		                    ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);
		                    ftvWM.invalidate();
		                    // End Of Reposition
        
							
							
						}
					});
				}
				else if(caller == fbtnOpacity){
					animateHideEdit();
					animateShowEditText();
					frlEditTextContaner.removeAllViews();
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					inflater.inflate(R.layout.edit_text, frlEditTextContaner);
					
					OpacityEngine oe = new OpacityEngine();
					oe.OpacityEngineWork(WaterMarkTextActivity.this, frlEditTextContaner);
					// The editor starts at the current alpha, 255 before any change.
					oe.setOpacity(fiCurOpacity);
					oe.setOnOpacityDoneListener(new OpacityEngine.onOpacityDoneListener() {
						
						@Override
						public void onOpacityDone() {
							animateHideEditText();
						}
					});
					oe.setOnOpacityChangeListener(new OpacityEngine.onOpacityChangeListener() {
						
						@Override
						public void onOpacityChange(int ANewOpacity) {
							
							// With a shadowed font, the shadow's alpha follows the text at two
							// thirds: 255 gives 170, 90 gives 60.
							if(ffCurFont_ != null && ffCurFont_.isFbHasShadow())
								ftvWM.setShadowLayer(1, 1, 1, Color.argb((int) (ANewOpacity / 1.5f), 0, 0, 0));
							// Keeps the red, green and blue of fiCurColor and applies the new
							// alpha.
							ftvWM.setTextColor(Color.argb(ANewOpacity, Color.red(fiCurColor), Color.green(fiCurColor), Color.blue(fiCurColor)));
							fiCurOpacity = ANewOpacity;
							
						}
					});
				}
				else if(caller == fbtnColor){
					animateHideEdit();
					// The color dialog opens without the editor area; it starts at fiCurColor, and
					// Cancel leaves the color and text unchanged.
					AmbilWarnaDialog dialog = new AmbilWarnaDialog(WaterMarkTextActivity.this, fiCurColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
						
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							// The chosen color keeps the current opacity as its alpha.
							ftvWM.setTextColor(Color.argb(fiCurOpacity, Color.red(color), Color.green(color), Color.blue(color)));
							fiCurColor = color;
							
						}
						
						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
							//Do nothing
							
						}
					});
					dialog.show();
				}
				else if(caller == fbtnAngle){
					animateHideEdit();
					animateShowEditText();
					frlEditTextContaner.removeAllViews();
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					inflater.inflate(R.layout.edit_text, frlEditTextContaner);
					
					// Kept in a field so pinch rotation can update it through setAngle.
					fAngleEngine = new AngleEngine();
					fAngleEngine.AngleEngineWork(WaterMarkTextActivity.this, frlEditTextContaner);
					fAngleEngine.setAngle(fiCurAngle);
					fAngleEngine.setOnAngleChangeListener(new AngleEngine.onAngleChangeListener() {
						
						@Override
						public void onAngleChange(int ANewAngle) {
							// The pivot is the box center from the current laid-out size; the
							// reported value is applied as rotation degrees, stored with the 180
							// offset, and copied to fdPrevAngle so a later pinch turns from here.
							int ix = ftvWM.getWidth() / 2;
							int iy = ftvWM.getHeight() / 2;
							ftvWM.fmRotate.setRotate(ANewAngle, ix, iy);
							ftvWM.invalidate();
							fiCurAngle = ANewAngle + 180;
							fdPrevAngle = ANewAngle;
							
						}
					});
					fAngleEngine.setOnAngleDoneListener(new AngleEngine.onAngleDoneListener() {
						
						@Override
						public void onAngleDone() {
							animateHideEditText();
						}
					});
				}
				else if(caller == fbtnPosition){
					animateHideEdit();
					animateShowEditText();
					frlEditTextContaner.removeAllViews();
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					inflater.inflate(R.layout.edit_text, frlEditTextContaner);
					
					// The position editor starts from fiCurCoord; each change recomputes the box
					// and snaps it to the chosen edge or center.
					PositionEngine poe = new PositionEngine();
					poe.PositionEngineWork(WaterMarkTextActivity.this, frlEditTextContaner);
					poe.setCoord(fiCurCoord);
					poe.setOnPositionChangeListener(new PositionEngine.onPositionChangeListener() {
						
						@Override
						public void onPositionChange(Point newCoord) {
							// Any exception in the recompute is dropped, leaving the previous
							// layout in place.
							try{
							//==========repositioning text based on new coordinate========
							// Calculate text width height
							// angle must also be calculated to correct diffrence with actual text dimension
							//Assume: 20px is added to each side
		                    Paint paint = new Paint();
		                    paint.setTextSize(ftvWM.getTextSize());
		                    paint.setTypeface(ftvWM.getTypeface());
		                    paint.setTextAlign(fiCurTextAlign);
		                    int textWidth = 0;
		                    int textHeight = 0;
		                      
		                    for (String line: ftvWM.getText().toString().split("\n")) {
		                        int iWidth = (int)paint.measureText(line);
		                        textWidth = (textWidth > iWidth) ? textWidth : iWidth;
		                        textHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
		                    }
		                    
		                    // The box side comes from the diagonal as elsewhere; rwidth and
		                    // rheigth below are the axis-aligned size of the text block once
		                    // rotated, used to pull the visible text flush against an edge.
		                    int iWidth = (int) Math.sqrt(Math.pow(textWidth, 2) + Math.pow(textHeight, 2));
		                    //Calculate actual width and height retated characters due to angle
		                    //begin width
		                    double rotateAngle  = (fiCurAngle - 180) * (Math.PI / 180);
		                    
		                    //calculate rotate factor
		                    
		                    double dSin = Math.sin(rotateAngle);
		                    double dCos = Math.cos(rotateAngle);

		                    // Rotates the block's corners (0,0), (w,0), (0,h) and (w,h) about the
		                    // origin, and the min and max of the rotated x and y give the bounding
		                    // box: at 90 degrees a 300 by 40 block gives rwidth 40 and rheigth
		                    // 300.
		                    double x1 = dCos * textWidth;
		                    double y1 = dSin * textWidth;

		                    double x2 = -dSin * textHeight;
		                    double y2 = dCos * textHeight;

		                    double x3 = dCos * textWidth - dSin * textHeight;
		                    double y3 = dSin * textWidth + dCos * textHeight;

		                    double minx = Math.min(Math.min(0, x1), Math.min(x2, x3));
		                    double maxx = Math.max(Math.max(0, x1), Math.max(x2, x3));
		                    double miny = Math.min(Math.min(0, y1), Math.min(y2, y3));
		                    double maxy = Math.max(Math.max(0, y1), Math.max(y2, y3));
		                    
		                    int rwidth = (int) (maxx - minx);
		                    int rheigth = (int) (maxy - miny);
		                    // end width
		                    
		                    iWidth += ((iWidth - textWidth) / 2 + 20) * 2;

		                    // Ends at the same sizes as the other paths: the height becomes the
		                    // width plus the 20 px bottom padding added below, and iPaddingT is
		                    // computed against that final height.
		                    int iHeight = iWidth;
		                    int iPaddingLR = (iWidth - textWidth) / 2;
		                    int iPaddingB = 20;
		                    int iPaddingT = ((iHeight + iPaddingB) / 2) - (textHeight / 2);
		                    
		                    //calculate new x and new y
		                    //================begin calculating boundary========================
		                    iHeight += iPaddingB;
		                    
		                    // Column 0 puts the rotated text's left edge on the photo's left: with
		                    // left alignment the text sits iPaddingLR in, and (textWidth - rwidth)
		                    // / 2 corrects for rotation. For the 300 by 40 example at 90 degrees,
		                    // -22 - 130 = -152, so the 40 px wide text spans 0 to 40. Column 1
		                    // centers the box, column 2 mirrors column 0 on the right, and any
		                    // other value keeps the current X.
		                    switch (fiCurCoord.x) {
								case 0:	//left -> current x is 0
									fiCurObjX = 0 - iPaddingLR - (int) ((textWidth - rwidth) / 2); //circumscribed rectangle gets bigger than the real one 
									break;
								case 1:	//center
									fiCurObjX = fimgPhoto.getWidth() / 2 - iWidth / 2;
									break;
								case 2:	//right
									fiCurObjX = fimgPhoto.getWidth() - iWidth + iPaddingLR + (int) ((textWidth - rwidth) / 2); //circumscribed rectangle gets bigger than the real one;
									break;
							}
		                    
		                    // Row 0 lifts the box so the rotated text's top meets the photo top:
		                    // unrotated, -(364 - 40) / 2 = -162 matches the top padding. Row 2
		                    // mirrors this at the bottom, row 1 centers the box, and other values
		                    // keep Y. These positions use the image view's size, while the margins
		                    // below use the photo frame's.
		                    switch (fiCurCoord.y) {
		            		case 0:	//top -> current y is 0
		            			fiCurObjY = 0 - (iHeight - rheigth) / 2;
		            			break;
		            		case 1:	//center
		            			fiCurObjY = fimgPhoto.getHeight() / 2 - iHeight / 2;
		            			break;
		            		case 2:	//bottom
		            			fiCurObjY = fimgPhoto.getHeight() - iHeight + ((iHeight - rheigth) / 2);
		            			break;
		            		}
		            		//=========end border calculation============================
		                    // End Of Reposition
		                    
		                    
		                    
		                    int iMarginEnd   = ((fiCurObjX + iWidth) > fflPhotoFrame.getWidth()) ? (fflPhotoFrame.getWidth() - (fiCurObjX + iWidth)) : 0;
		                    int iMarginBttm  = (fiCurObjY + iHeight) > fflPhotoFrame.getHeight()? (fflPhotoFrame.getHeight() - (fiCurObjY + iHeight)) : 0;
		                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
		                    flp.setMargins(fiCurObjX, fiCurObjY, iMarginEnd, iMarginBttm);
		                    flp.gravity = Gravity.TOP | Gravity.LEFT;
		                    flp.width = iWidth;
		                    flp.height = iHeight;
		                    ftvWM.setLayoutParams(flp);
		                    ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT)?iPaddingLR:0, iPaddingT, (fiCurTextAlign == Paint.Align.RIGHT)?iPaddingLR:0, iPaddingB);
		                    ftvWM.setGravity(Gravity.TOP | (fiCurTextAlign == Paint.Align.LEFT? Gravity.LEFT : (fiCurTextAlign == Paint.Align.CENTER)? Gravity.CENTER : Gravity.RIGHT));
		                    
		                    
		                    										
		                    int ix = iWidth / 2;
		                    int iy = iHeight / 2;
		                    
		                    ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);
		                    ftvWM.invalidate();
							//=============end repositioning===============================
							}
							catch(Exception ex){}
							
						}
					});
					poe.setOnPositionDoneListener(new PositionEngine.onPositionDoneListener() {
						
						@Override
						public void onPositionDone() {
							animateHideEditText();
							
						}
					});
				}
				
				
			}
		};
		
		
		// End of Member Variables /////////////////////

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initialResources looks views up, so it must run after setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_watermark);
        initialResources();
        
        // 200 ms after creation the Text button is clicked in code, opening the text editor on
        // entry.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				fbtnText.performClick();
				
			}
		}, 200);
        
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action-bar home arrow goes through onBackPressed, so it closes open panels before
        // leaving.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
            	this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onBackPressed() { //or press return button
    	// Back leaves the screen only when the list, the button panel and the editor area are all
    	// closed; otherwise it closes whichever are open.
    	if(!fbLvShown && !fbTOptShown && !fbTEdtShown){
    		super.onBackPressed();
    	}
    	else{
    		if(fbLvShown) hideListView();
    		if(fbTOptShown) animateHideEdit();
    		if(fbTEdtShown) animateHideEditText();
    	}
    }
    
    /**
     * Wires every view and listener. Loads the selected image rotated by CommonsLib, adds the
     * empty watermark view at the frame's top-left, disables the style and Save buttons, and fills
     * the saved-watermark list.
     */
    private void initialResources(){
    	final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setSubtitle(R.string.main_0ip_ld_bbrnormaltitle);
    	
    	//For the Photo Imager
    	frlPhotoContainer = (RelativeLayout) findViewById(R.id.twm_PhotoContainer);
    	frlPhotoContainer.setOnClickListener(frlPhotoContainerClick);
    	
    	fflPhotoFrame = (FrameLayout) findViewById(R.id.twm_flPhotoContainer);
    	fflWMFrame    = (FrameLayout) findViewById(R.id.twm_WMFrame);
    	fflWMFrame.setDrawingCacheEnabled(true);
    	fflWMFrame.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
    	
    	// The photo comes from the local path of the current SelectedImages entry.
    	FileData fData = SelectedImages.getCurrent();
    	Bitmap photo = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath());
    	fimgPhoto   = (ImageView) findViewById(R.id.twm_imgPhoto);
    	fimgPhoto.setImageBitmap(photo);
    	
    	//Set the Layout Params
        ViewTreeObserver vto = fimgPhoto.getViewTreeObserver();
        // On the first pre-draw the photo frame is sized to the image view's measured size and
        // centered, so overlay coordinates match the shown photo; later calls do nothing and
        // return true so drawing goes on.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if(fbFirstLoad){
					fbFirstLoad = false;
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
					rlp.width  = fimgPhoto.getMeasuredWidth();
					rlp.height = fimgPhoto.getMeasuredHeight();
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
					fflPhotoFrame.setLayoutParams(rlp);
    			}
				return true;
			}
		});
        
        //=====add a watermark text to composition===========
    		FrameLayout fl = (FrameLayout) findViewById(R.id.twm_flPhotoContainer);
    		// Starts as wrap-content at the top-left with the default bold typeface, red color and
    		// size 30 sp; the first text placement replaces these params.
    		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fl.getLayoutParams());
    		flp.setMargins(0, 0, 0, 0);
    		flp.width   = FrameLayout.LayoutParams.WRAP_CONTENT;
    		flp.height  = FrameLayout.LayoutParams.WRAP_CONTENT;
    		flp.gravity = Gravity.TOP | Gravity.LEFT;
    		ftvWM = new WMTextView(this);
    		ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, fiCurSize);
    		ftvWM.setTypeface(ftfCurFont);
    		ftvWM.setTextColor(fiCurColor);
    		ftvWM.setDrawingCacheEnabled(true);
    		ftvWM.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
    		fflWMFrame.addView(ftvWM, flp);
    		ftvWM.setOnTouchListener(WMTouch);
        //=====end of add the watermark===========
    	
    	//For Common variables
        frlNavigationContainer = (RelativeLayout) findViewById(R.id.twm_navigatorContainer);
        //For Edit Text
        frlEditTextContaner = (RelativeLayout) findViewById(R.id.twm_EditTextContainer);
    	
    	//For Edit Box
    	frlEditContaner   = (RelativeLayout) findViewById(R.id.twm_EditContainer); 
    	fbtnEdit  = (Button) findViewById(R.id.twm_btnEdit);
    	fbtnEdit.setOnClickListener(FButtonClick);
    	fbtnWaterMarks = (Button) findViewById(R.id.twm_btnWaterMarks);
    	fbtnWaterMarks.setOnClickListener(FButtonClick);
    	fbtnSave  = (Button) findViewById(R.id.twm_btnSave);
    	fbtnSave.setOnClickListener(FButtonClick);
    	fbtnSave.setEnabled(false);

    	fbtnText = (Button) findViewById(R.id.twm_btnText);
    	fbtnText.setOnClickListener(FButtonClick);
    	fbtnFont = (Button) findViewById(R.id.twm_btnFont);
    	fbtnFont.setEnabled(false);
    	fbtnFont.setOnClickListener(FButtonClick);
    	fbtnSize = (Button) findViewById(R.id.twm_btnSize);
    	fbtnSize.setEnabled(false);
    	fbtnSize.setOnClickListener(FButtonClick);
    	fbtnOpacity = (Button) findViewById(R.id.twm_btnOpacity);
    	fbtnOpacity.setEnabled(false);
    	fbtnOpacity.setOnClickListener(FButtonClick);
    	fbtnColor = (Button) findViewById(R.id.twm_btnColor);
    	fbtnColor.setEnabled(false);
    	fbtnColor.setOnClickListener(FButtonClick);
    	fbtnAngle = (Button) findViewById(R.id.twm_btnAngle);
    	fbtnAngle.setEnabled(false);
    	fbtnAngle.setOnClickListener(FButtonClick);
    	fbtnPosition = (Button) findViewById(R.id.twm_btnPosition);
    	fbtnPosition.setEnabled(false);
    	fbtnPosition.setOnClickListener(FButtonClick);
    	
    	//For WaterMark
    	falFileNames = getTextList();
        fWaterMarkAdapter = new WaterMarkAdapter(this, R.layout.photostore_item, falFileNames);
        frlListViewContainer   = (RelativeLayout) findViewById(R.id.twm_ListViewContainer);
        flvWaterMarks = (ListView) findViewById(R.id.twm_lvWaterMarks);
        flvWaterMarks.setAdapter(fWaterMarkAdapter);
        flvWaterMarks.setOnItemClickListener(FLvWaterMarkItemClick);
    	
    }
    /**
     * Builds FFontList in two passes, first the asset Fonts folder and then the .ttf files in the
     * font storage folder, sorting by name case-insensitively after each pass. Any exception shows
     * an error alert whose button finishes the activity.
     */
    private void getCustomFonts(){
		try {
			FFontList = new ArrayList<Font>();
			for(int k = 0; k < 2; k++){
				String[] fontList;
				if(k == 0){
					AssetManager myAssets = getAssets();
					fontList = myAssets.list("Fonts");
				}
				else{
					FileFinder finder = new FileFinder(this);
					FilenameFilter filter = new FilenameFilter() {
			            public boolean accept(File dir, String filename) {
			                return filename.endsWith(".ttf");
			            }
			        };
			        fontList = finder.getFileNames(CommonsLib.getFontStorage(), filter);
				}
				// A name without an underscore becomes a new Font named by the whole file name. A
				// name with one is a style variant of an earlier entry: Serif_bi.ttf matches
				// Serif.ttf once the extension is cut off, and suffix bi sets both bold and
				// italic. A variant listed before its base finds no match and is skipped.
				for(int i = 0; i < fontList.length; i++){
		    		String sFontFile = fontList[i];
		    		String[] arrNameParts = sFontFile.split("_");
		    		if(arrNameParts.length > 1){
		    			for(int m = 0; m < FFontList.size(); m++){
		    				Font fFont = FFontList.get(m);
		    				String sName = fFont.getName();
		    				if(sName.substring(0, sName.length() - 4).equals(arrNameParts[0])){
		    					String sSuffix = arrNameParts[1].substring(0, arrNameParts[1].length() - 4);
		    					if(sSuffix.equals("b")){
		    						fFont.setBName(sFontFile);
		    						fFont.setHasB(true);
		    					}
		    					else if(sSuffix.equals("i")){
		    						fFont.setIName(sFontFile);
		    						fFont.setHasI(true);
		    					}
		    					else if(sSuffix.equals("bi")){
		    						fFont.setBIName(sFontFile);
		    						fFont.setHasB(true);
		    						fFont.setHasI(true);
		    					}
		    				}
		    			}
		    		}
		    		else{
		    			Font font = new Font();
		    			font.setName(arrNameParts[0]);
		    			FFontList.add(font);
		    		}
				}
				Collections.sort(FFontList, new Comparator<Font>() {
					@Override
					public int compare(Font lhs, Font rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				});
			}		
		} catch (Exception e) {
			AlertMe("Sorry", "Unexpected Error Occured", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					
				}
			});
		}
	}
    
    
    //Edit Work
    private void EditWork(){
    	// Toggles the style button panel.
    	if(!fbTOptShown)
			animateShowEdit();
		else
			animateHideEdit();
    }
    
    /**
     * Opens the saved-watermark list; pressing again while it is open does nothing, and it closes
     * on back, on a tap on the photo area or on a touch on the watermark.
     */
    private void WaterMarksWork(){
    	if(!fbLvShown){
    		showListView();
    	}
    }
    
    /**
     * Opens the save-as dialog from the saveas layout. Save with a name writes the watermark,
     * returns the name and a success flag of 1 or 0 with RESULT_OK, and finishes; Cancel only
     * closes the dialog; Cancel-and-exit closes it and finishes without setting a result.
     */
    private void SaveWork(){//open file popup
    	View layout = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.saveas, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(this.getString(R.string.savewas_11text));
    	builder.setView(layout);

    	final AlertDialog alertDialog = builder.create();
    	final EditText edtFilename = (EditText) layout.findViewById(R.id.sa_edtFileName);
    	final Button btnSave       = (Button) layout.findViewById(R.id.as_btnSave),
    			     btnCancel     = (Button) layout.findViewById(R.id.as_btnCancel),
    			     btnCancelExit = (Button) layout.findViewById(R.id.as_btnCancelExit);
    	
    	// onShow runs after the clicker below is attached, so this listener then replaces it on
    	// the Save button and ignores a blank or whitespace-only name.
    	alertDialog.setOnShowListener (new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) { 
                // now we can add a listener to the Save button
            	final Button saveButton = (Button) alertDialog.findViewById(R.id.as_btnSave);
                saveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	if(!edtFilename.getText().toString().trim().equals("")){
                    		String sFileName = edtFilename.getText().toString();
                    		Intent intent = new Intent();
                    		if(savePhoto(sFileName, 100))
                    			intent.putExtra("success", 1);
                    		else
                    			intent.putExtra("success", 0);
                    		alertDialog.dismiss();
                    		intent.putExtra("filename", sFileName);
                    		setResult(RESULT_OK, intent);
                    		finish();
                    	}
                    	
                    }
                });
            }
        });
    	
    	
    	
    	// One handler for the three dialog buttons, told apart by identity.
    	View.OnClickListener clicker  = new View.OnClickListener() {
		
			
			@Override
			public void onClick(View v) {
				Button caller = (Button) v;
				if(caller == btnSave){
					String sFileName = edtFilename.getText().toString();
            		alertDialog.dismiss();
            		Intent intent = new Intent();
            		if(savePhoto(sFileName, 100))
            			intent.putExtra("success", 1);
            		else
            			intent.putExtra("success", 0);
            		intent.putExtra("filename", sFileName);
            		setResult(RESULT_OK, intent);
            		finish();
				}
				else if(caller == btnCancel){
            		alertDialog.dismiss();
				}
				else if(caller == btnCancelExit){
            		alertDialog.dismiss();
					finish();
				}
				
			}
		};
		
		btnSave.setOnClickListener(clicker);
		btnCancel.setOnClickListener(clicker);
		btnCancelExit.setOnClickListener(clicker);

    	
    	
    	alertDialog.show();
    }
    
    /**
     * Opens the font editor with the catalogue and current font; getCustomFonts runs only while
     * the list is null. Each font change loads the typeface, matches the shadow to the font, and
     * re-lays the box with the same arithmetic as text entry, keeping X and shifting Y by half the
     * height change.
     */
    private void prepareFontEngine(){
    	if(FFontList == null)
    		getCustomFonts();
		animateHideEdit();
		animateShowEditText();
		frlEditTextContaner.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.edit_text, frlEditTextContaner);
		
		FontEngine fe = new FontEngine();
		fe.setFontList(FFontList);
		fe.setCurFont(ffCurFont_);
		fe.FontEngineWork(this, frlEditTextContaner);
		fe.setOnFontDoneListener(new FontEngine.onFontDoneListener() {
			
			@Override
			public void onFontDone(String sFontFile, Font AFont) {
				animateHideEditText();
				
			}
		});
		//Set Text Onscreen, and Reposition
		fe.setOnFontChangeListener(new FontEngine.onFontChangeListener() {
			
			@Override
			public void onFontChange(String sFontFile, Font AFont) {
				try{
				// The file is tried as an asset under Fonts first; if that throws, it is loaded
				// from the font storage folder, and a failure there reaches the outer catch, which
				// drops the change.
				Typeface typeface = Typeface.DEFAULT;
				// Load up the Typeface.createFromAsset
				try{
					typeface = Typeface.createFromAsset(getAssets(), "Fonts/" + sFontFile);
				}
				catch(Exception ex){
					typeface = Typeface.createFromFile(CommonsLib.getFontStorage() + "/" + sFontFile);
				}
				ftvWM.setTypeface(typeface);
				ffCurFont_ = AFont;
				// Shadowed fonts get a 1 px offset shadow at two thirds of the current opacity;
				// other fonts get the shadow cleared.
				if(ffCurFont_.isFbHasShadow())
					ftvWM.setShadowLayer(1, 1, 1, Color.argb((int) (fiCurOpacity / 1.5f), 0, 0, 0));
				else
					ftvWM.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
				//Reposition
				//Assume: 20px is added to each side
				
	            Paint paint = new Paint();
	            paint.setTextSize(ftvWM.getTextSize());
	            paint.setTypeface(ftvWM.getTypeface());
	            paint.setTextAlign(fiCurTextAlign);
	            int iTextWidth = 0;
	            int iTextHeight = 0;
	              
	            for (String line: ftvWM.getText().toString().split("\n")) {
	                int iWidth = (int)paint.measureText(line);
	                iTextWidth = (iTextWidth > iWidth) ? iTextWidth : iWidth;
	                iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
	            }
	            
	            int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
	            iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
	            
	            int iHeight = iWidth + 20;
	            int iPaddingLR = (iWidth - iTextWidth) / 2;
	            int iPaddingB = 20;
	            int iPaddingT = (iHeight / 2) - (iTextHeight / 2);
	            
	            
	            // Keeps the box's vertical center by moving the top up by half the height growth;
	            // ftvWM.getHeight still reports the previous box, since the new params are set
	            // only below.
	            fiCurObjY -= (iHeight - ftvWM.getHeight()) / 2;
	           
	            
	            int iMarginEnd   = ((fiCurObjX + iWidth) > fflPhotoFrame.getWidth()) ? (fflPhotoFrame.getWidth() - (fiCurObjX + iWidth)) : 0;
	            int iMarginBttm  = (fiCurObjY + iHeight) > fflPhotoFrame.getHeight()? (fflPhotoFrame.getHeight() - (fiCurObjY + iHeight)) : 0;
	            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
	            flp.setMargins(fiCurObjX, fiCurObjY, iMarginEnd, iMarginBttm);
	            flp.gravity = Gravity.TOP | Gravity.LEFT;
	            flp.width = iWidth;
	            flp.height = iHeight;
	            ftvWM.setLayoutParams(flp);
	            ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT)?iPaddingLR:0, iPaddingT, (fiCurTextAlign == Paint.Align.RIGHT)?iPaddingLR:0, iPaddingB);
	            ftvWM.setGravity(Gravity.TOP | (fiCurTextAlign == Paint.Align.LEFT? Gravity.LEFT : (fiCurTextAlign == Paint.Align.CENTER)? Gravity.CENTER : Gravity.RIGHT));
	            
	            int ix = iWidth / 2;
	            int iy = iHeight / 2;
	            
	            ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);
	            ftvWM.invalidate();
				// End Of Reposition
				
				
				}
				catch(Exception ex){}
			}
		});
    }
    
    /**
     * Renders ftvWM at its current laid-out size into an ARGB_8888 bitmap, writes it as the given
     * name plus .png in the watermark storage folder, and asks the media scanner to index it. It
     * then records the offset and the reference photo size in the iwatermark database. A zero-size
     * view makes Bitmap.createBitmap throw, so that case, like any file error, returns false.
     */
    private boolean savePhoto(String aFileName, int aQuality){
    	boolean saved = false;
    	try{
    		Bitmap bmp = Bitmap.createBitmap((int)ftvWM.getWidth(), (int)ftvWM.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			ftvWM.draw(c);
    		
    		String sFileName = CommonsLib.getWMStorage(WaterMarkTextActivity.this) + "/" + aFileName + ".png";
    		FileOutputStream out = new FileOutputStream(sFileName);
    		bmp.compress(Bitmap.CompressFormat.PNG, aQuality, out);
    		out.close();
    		
    		//make it appear on gallery
    		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ sFileName)));
    		// The insert ignores a constraint conflict, and the update then rewrites every row
    		// with this filename, so saving under an existing name refreshes its offsets,
    		// reference size and date.
    		final int compareFlag = SQLiteDatabase.CONFLICT_IGNORE;
			SQLiteDatabase sdb = null;
			try
			{
	       		// This pattern sorts as text in time order, so the ORDER BY date_modified_ in
	       		// getTextList lists the oldest first.
	       		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		Date date = new Date();
	            sdb = this.openOrCreateDatabase("iwatermark", MODE_PRIVATE, null);
	            ContentValues insertValues = new ContentValues();
	            insertValues.put("filename", aFileName +  ".png");
	            insertValues.put("position_x", fiCurObjX);
	            insertValues.put("position_y", fiCurObjY);
	            insertValues.put("reference_width", fimgPhoto.getWidth());
	            insertValues.put("reference_height", fimgPhoto.getHeight());
	            insertValues.put("date_modified_", dateFormat.format(date));
	    		// Insert if not present yet
	    		sdb.insertWithOnConflict("watermarks", null, insertValues, compareFlag);
	            //set Value for Update
	            insertValues.remove("filename");		///this will not be updated
	            sdb.update("watermarks", insertValues, "filename=?", new String[] { aFileName +  ".png" });
	            
			} 
			catch (Exception e)
			{
			} 
			finally {
				if (sdb != null) {
					sdb.close();
				}
			}
    		
    		// Database errors are swallowed by the inner catch, so the result depends only on the
    		// bitmap and file steps.
    		saved = true;
    		
    	}
    	catch(Exception ex){}
    	return saved;
    }
    
    /**
     * Reads the filename of every watermarks row with wtype 1, oldest date first; on a database
     * error it returns whatever was read so far, possibly an empty list.
     */
    private ArrayList<String> getTextList(){
        final ArrayList<String> FileList = new ArrayList<String>();
        //Open Database, Retrieve Data
        SQLiteDatabase sdb = null;
        try
        {
        	sdb = this.openOrCreateDatabase("iwatermark", MODE_PRIVATE,
                    null);
        	
            String squery = "SELECT * FROM watermarks WHERE wtype = 1 ORDER BY date_modified_";
            Cursor c = sdb.rawQuery(squery, null);
            while(c.moveToNext()){
            	FileList.add(c.getString(c.getColumnIndex("filename")));
            }
            c.close();
            
        }
        catch (Exception ex) {
			ex.getMessage();
        }
        finally {
			if (sdb != null) {
				sdb.close();
			}
		}
        return FileList;
    }
    
    
    //End Of Edit Works
    
    
    private void hideListView(){
		// Keeps fbLvShown in step with the list panel's visibility.
		fbLvShown = false;
		animateHideWM(frlListViewContainer);
	}
	
	
	private void showListView(){
		fbLvShown = true;
		animateShowWM(frlListViewContainer);
	}
    
	/**
	 * One-button alert; the OK text sits in the negative-button slot, and aListener runs when it
	 * is pressed.
	 */
	public void AlertMe(String aTitle, String aAlert, DialogInterface.OnClickListener aListener){
    	AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
        ab2.setTitle(aTitle);
        ab2.setMessage(aAlert);
        ab2.setNegativeButton(getString(R.string.picktextpanelok), aListener);
        ab2.show();
    }
    
    
    /**
     * Two-button confirmation using the delete-box OK and Cancel texts.
     */
    public void AlertMe(String aTitle, String aAlert, DialogInterface.OnClickListener aListenerPos, DialogInterface.OnClickListener aListenerNeg){
        AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
        ab2.setTitle(aTitle);
        ab2.setMessage(aAlert);
        ab2.setPositiveButton(getString(R.string.deletewatermarkboxok), aListenerPos);
        ab2.setNegativeButton(getString(R.string.deletewatermarkboxcancel), aListenerNeg);
        ab2.show();
    }
    
    /**
     * Tells whichever of the size and angle editors exist whether a two-finger gesture owns the
     * values; called with true when a pinch starts and with false on any finger lift.
     */
    private void setTouchOwned(boolean aOwned){
    	if(fTextSizeEngine != null)
    		fTextSizeEngine.setTouchOwned(aOwned);
    	if(fAngleEngine != null)
    		fAngleEngine.setTouchOwned(aOwned);
    }
    
    /**
     * Distance in pixels between the first two pointers; its callers invoke it only while two
     * pointers are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
     }
    
    
    
    
    //====Touch Listeners
    private View.OnClickListener frlPhotoContainerClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the photo area only closes the watermark list; other panels stay as they
			// are.
			if(fbLvShown){
				hideListView();
			}
			
		}
	};
	
	/**
	 * Picking a saved entry uses its stored filename string as the watermark text and lays it out
	 * as text entry does, including the first-placement shift and the enabling of the style
	 * buttons.
	 */
	private AdapterView.OnItemClickListener FLvWaterMarkItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//Add Text Object with the selected text style to Composition
			String stext = falFileNames.get(position);
			animateHideEditText();
			
            Paint paint = new Paint();
            paint.setTextSize(ftvWM.getTextSize());
            paint.setTypeface(ftvWM.getTypeface());
            paint.setTextAlign(fiCurTextAlign);
            int iTextWidth = 0;
            int iTextHeight = 0;
              
            for (String line: stext.split("\n")) {
                int iWidth = (int)paint.measureText(line);
                iTextWidth = (iTextWidth > iWidth) ? iTextWidth : iWidth;
                iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
            }
            
            int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
            iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
            
            int iHeight = iWidth + 20;
            int iPaddingLR = (iWidth - iTextWidth) / 2;
            int iPaddingB = 20;
            int iPaddingT = (iHeight / 2) - (iTextHeight / 2);
            
            if(fbFirstText){
                    fbFirstText = false;
                    fiCurObjX -= iPaddingLR;
                    fiCurObjY -= iPaddingT;
            }
            else{
                fiCurObjY -= (iHeight - ftvWM.getHeight()) / 2;
            }
            
            
            
            
            int iMarginEnd   = ((fiCurObjX + iWidth) > fflPhotoFrame.getWidth()) ? (fflPhotoFrame.getWidth() - (fiCurObjX + iWidth)) : 0;
            int iMarginBttm  = (fiCurObjY + iHeight) > fflPhotoFrame.getHeight()? (fflPhotoFrame.getHeight() - (fiCurObjY + iHeight)) : 0;
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
            flp.setMargins(fiCurObjX, fiCurObjY, iMarginEnd, iMarginBttm);
            flp.gravity = Gravity.TOP | Gravity.LEFT;
            flp.width = iWidth;
            flp.height = iHeight;
            ftvWM.setLayoutParams(flp);
            ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT)?iPaddingLR:0, iPaddingT, (fiCurTextAlign == Paint.Align.RIGHT)?iPaddingLR:0, iPaddingB);
            ftvWM.setGravity(Gravity.TOP | (fiCurTextAlign == Paint.Align.LEFT? Gravity.LEFT : (fiCurTextAlign == Paint.Align.CENTER)? Gravity.CENTER : Gravity.RIGHT));
            ftvWM.setText(stext);
            fsCurText = stext;
            
            
            
            								
            int ix = iWidth / 2;
            int iy = iHeight / 2;
            
            ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);
            ftvWM.invalidate();
            
            fbtnFont.setEnabled(true);
            fbtnSize.setEnabled(true);
            fbtnOpacity.setEnabled(true);
            fbtnColor.setEnabled(true);
            fbtnAngle.setEnabled(true);
            fbtnPosition.setEnabled(true);
            fbtnSave.setEnabled(true);
            
        }

	};
	
	/**
	 * One finger drags the watermark; a second finger at least 10 px away switches to pinch-resize
	 * and twist, and lifting any finger ends both. It always returns true, so the view consumes
	 * the whole gesture.
	 */
	private View.OnTouchListener WMTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_MASK strips the pointer index, so secondary-finger down and up events match
			// the cases below.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if(fbLvShown){
						hideListView();
					}
					if(fbTOptShown){
						animateHideEdit();
					}
					fbCanDrag = true;
					// Raw screen coordinates keep the drag deltas unaffected by the view moving
					// under the finger; the photo and box sizes are snapshotted for the margin
					// math in ACTION_MOVE.
					fiCurPointX = (int) event.getRawX();
					fiCurPointY = (int) event.getRawY();
					fiPhotoWidth = fflPhotoFrame.getWidth();
					fiObjWidth = ftvWM.getWidth();
					fiPhotoHeight = fflPhotoFrame.getHeight();
					fiObjHeight = ftvWM.getHeight();
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					if(fbLvShown){
						hideListView();
					}
					ffOldDistance = spacing(event);
					// Fingers closer than 10 px leave the gesture as a drag, which also keeps the
					// zoom ratio's divisor away from zero.
					if (ffOldDistance > 10f) {
						fiCurPointX = (int) event.getRawX();
						fiCurPointY = (int) event.getRawY();
						fiPhotoWidth = fflPhotoFrame.getWidth();
						fiObjWidth = ftvWM.getWidth();
						fiPhotoHeight = fflPhotoFrame.getHeight();
						fiObjHeight = ftvWM.getHeight();
						fbCanZoom = true;
						fbCanDrag = false;
						// The pinch scales from fiCurSize, while fiTempSize holds the result until
						// a finger lifts.
						fiTempSize = fiCurSize;
						setTouchOwned(true);
						ffCurSlope = (event.getY(1) - event.getY(0))/(event.getX(1) - event.getX(0));
					}
					break;
					
					
				case MotionEvent.ACTION_UP:
			    case MotionEvent.ACTION_POINTER_UP:
			    	// Any finger lift brings the navigator back and ends drag and pinch,
			    	// committing the pinch size and adding the gesture's turn to fdPrevAngle.
			    	animateNavigator(false);
			    	//=============clean up==================================
					fbCanDrag = false;
					fbCanZoom = false;
					setTouchOwned(false);
					fiCurSize = fiTempSize;
					
					fdPrevAngle += fdPrimeAngle;
					fdPrimeAngle = 0;
					break;
			    
			    case MotionEvent.ACTION_MOVE:
			    	if(fbCanDrag){
						animateNavigator(true);
			    		// Moves the box by the finger's raw delta; the end and bottom margins are
			    		// the space left to the frame edges, negative when the box overhangs:
			    		// frame 1000 wide, X 700 and box 344 give -44.
			    		int iDiffX = (int) event.getRawX() - fiCurPointX;
						int iDiffY = (int) event.getRawY() - fiCurPointY;
						fiCurPointX = (int) event.getRawX();
						fiCurPointY = (int) event.getRawY();
						
						
						fiCurObjX += iDiffX;
						fiCurObjY += iDiffY;
						
						FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
						
						flp.setMargins(fiCurObjX, fiCurObjY, fiPhotoWidth - (fiCurObjX + fiObjWidth), fiPhotoHeight - (fiCurObjY + fiObjHeight));
						flp.gravity = Gravity.TOP | Gravity.LEFT;
						flp.width = fiObjWidth;
						flp.height = fiObjHeight;
						ftvWM.setLayoutParams(flp);
						
						ftvWM.invalidate();
			    	}
			    	//===================Zoom Rotate==========================
			    	else if (fbCanZoom) {
			            ffNewDistance = spacing(event);
			            if (ffNewDistance > 10f) {	//Calculate zooming 
			            	// The size follows the ratio of finger spacing against 30: spreading
			            	// from 100 to 150 px gives 45, adding 15 to fiCurSize; closing from
			            	// 100 to 20 gives 6, subtracting 24. Results above 100 are clamped to
			            	// 100, and results of 0 or less are ignored.
			            	float scale = ffNewDistance / ffOldDistance * 30;	//30 is the default text size
			            	int iAddScale = (int) scale - 30;
			            	int iNewSize = (fiCurSize + iAddScale) > 100? 100 : (fiCurSize + iAddScale); //max size is 100
			            	
			            	if(iNewSize > 0 && iNewSize <= 100){
			            		fiTempSize = iNewSize;
			            		
			            		// Keeps the size editor, if created, in step.
			            		if(fTextSizeEngine != null)
			            			fTextSizeEngine.setTextSize(fiTempSize);
			            		ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, fiTempSize);
			            		
			            		//Reposition
								//Assume: 20px is added to each side
			            		
			                    String sContent = ftvWM.getText().toString();
			                    Paint paint = new Paint();
			                    paint.setTextSize(ftvWM.getTextSize());
			                    paint.setTypeface(ftvWM.getTypeface());
			                    paint.setTextAlign(fiCurTextAlign);
			                    int iTextWidth = 0;
			                    int iTextHeight = 0;
			                      
			                    for (String line: sContent.split("\n")) {
			                        int iWidth = (int)paint.measureText(line);
			                        iTextWidth = (iTextWidth > iWidth) ? iTextWidth : iWidth;
			                        iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
			                    }
			                    
			                    // Same box arithmetic as elsewhere; the new box size goes into
			                    // fiObjWidth and fiObjHeight so the rotation pivot below uses it.
			                    int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
			                    iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
			                    
			                    int iHeight = iWidth;
			                    int iPaddingLR = (iWidth - iTextWidth) / 2;
			                    int iPaddingB = 20;
			                    int iPaddingT = ((iHeight + iPaddingB) / 2) - (iTextHeight / 2);
			                    iHeight += iPaddingB;
			                    
			                    //save current width and height
			                    fiObjWidth = iWidth;
			                    fiObjHeight = iHeight;
			                    // End Of Reposition
			                    
			                    
			                    
			                    int iMarginEnd   = ((fiCurObjX + iWidth) > fflPhotoFrame.getWidth()) ? (fflPhotoFrame.getWidth() - (fiCurObjX + iWidth)) : 0;
			                    int iMarginBttm  = (fiCurObjY + iHeight) > fflPhotoFrame.getHeight()? (fflPhotoFrame.getHeight() - (fiCurObjY + iHeight)) : 0;
			                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
			                    flp.setMargins(fiCurObjX, fiCurObjY, iMarginEnd, iMarginBttm);
			                    flp.gravity = Gravity.TOP | Gravity.LEFT;
			                    flp.width = iWidth;
			                    flp.height = iHeight;
			                    ftvWM.setLayoutParams(flp);
			                    ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT)?iPaddingLR:0, iPaddingT, (fiCurTextAlign == Paint.Align.RIGHT)?iPaddingLR:0, iPaddingB);
			                    ftvWM.setGravity(Gravity.TOP | (fiCurTextAlign == Paint.Align.LEFT? Gravity.LEFT : (fiCurTextAlign == Paint.Align.CENTER)? Gravity.CENTER : Gravity.RIGHT));
			                    
	            		}
			        
			            // Calculate angle
			            float newSlope = (event.getY(1) - event.getY(0))/(event.getX(1) - event.getX(0));
			            // The turn between the starting and current finger lines comes from tan(a
			            // - b) = (m2 - m1) / (1 + m1 m2); atan gives radians within plus or minus
			            // a quarter turn, and 360 / π turns that into twice the degrees. A slope
			            // going from 0 to 1 gives π/4, so fdPrimeAngle becomes 90; negatives get
			            // 360 added.
			            double slopes = (newSlope - ffCurSlope) / (1 + ffCurSlope * newSlope);
			            double angler = Math.atan(slopes);
			            fdPrimeAngle = 360 / Math.PI * angler;
			            if(fdPrimeAngle < 0) fdPrimeAngle += 360;
			            // Adds the committed rotation, takes the remainder by 360 and folds values
			            // over 180 to negative: a previous 100 plus 150 gives 250, applied as -110
			            // and stored as fiCurAngle 70.
			            int iNewAngle = (int)(fdPrevAngle + fdPrimeAngle) % 360;
			            iNewAngle = (iNewAngle > 180) ? iNewAngle - 360 : iNewAngle;
			            int ix = fiObjWidth / 2;
			            int iy = fiObjHeight / 2;
			            ftvWM.fmRotate.setRotate(iNewAngle, ix, iy);
			            ftvWM.invalidate();
			            fiCurAngle = iNewAngle + 180;
			            // The angle editor, if created, receives the value with the 180 offset.
			            if(fAngleEngine != null)
			            	fAngleEngine.setAngle(fiCurAngle);
			            //End Of Calculate
			            }

			        } 
			    	//============End Of Zoom Rotate=================
			    	break;
			}
			return true;
		}
	};
	//=====End Of Touch Listeners
    
	private class WaterMarkAdapter extends ArrayAdapter<String> {
		 /**
		  * The same list as the activity's falFileNames, read by position.
		  */
		 private ArrayList<String> falFileNames;
		 
			 public WaterMarkAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			 super(context, textViewResourceId, items);
			 this.falFileNames = items;
			}
			 
			 @Override
			 public View getView(int position, View convertView, ViewGroup parent) {
				 View v = convertView;

		         // A recycled row whose background is a ColorDrawable, which setBackgroundColor
		         // below leaves on the highlighted row, is replaced by a fresh inflation so the
		         // highlight does not carry over to another position.
		         if(convertView == null ){
					 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 v = vi.inflate(R.layout.photostore_item, null);
		         }
		         
		         else if (v.getBackground() instanceof ColorDrawable){
					 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 v = vi.inflate(R.layout.photostore_item, null);
				 }
		         
		         String sFileName = falFileNames.get(position);
		         
		         if (sFileName != null) {
		        	 
		        	 ImageView img = (ImageView) v.findViewById(R.id.photo_item_img);
		        	 img.setTag(sFileName);
		        	 img.setImageResource(R.drawable.minus);
		        	 
		        	 TextView tvTitle = (TextView) v.findViewById(R.id.photo_item_title);
		        	 
		        	 // Drops the last four characters, the .png extension that savePhoto appends.
		        	 tvTitle.setText(sFileName.substring(0, sFileName.length() - 4));
		        	 
		         }
		         
		        //highlight the selected item
		      	if(position == fiCurWMIndex){
		      		v.setBackgroundColor(Color.rgb(87,115,154));
		      	}
		         return v;
			 }
	}
	
    //=====Animation
    
		private void animateShowWM(View v){
    		// Starts the slide and sets the visibility at once, so the visibility changes
    		// immediately while the animation plays.
    		Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
    		v.startAnimation(slideToTop);
    		v.setVisibility(View.VISIBLE);
    	}
		
		private void animateHideWM(View v){
    		Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
    		v.startAnimation(slideToBottom);
    		v.setVisibility(View.GONE);
    	}
		
		private void animateHideEdit(){
			fbTOptShown = false;
			animateHideWM(frlEditContaner);
		}
		
		private void animateShowEdit(){
			fbTOptShown = true;
			animateShowWM(frlEditContaner);
		}
		
		private void animateShowEditText(){
			// If an editor is already showing, it is slid out first; then the area slides in again
			// for the new editor.
			if(fbTEdtShown){
				animateHideEditText();
			}
			fbTEdtShown = true;
			Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slidein_right);
			frlEditTextContaner.startAnimation(slideInLeft);
			frlEditTextContaner.setVisibility(View.VISIBLE);
		}
		
		private void animateHideEditText(){
			fbTEdtShown = false;
			
			Animation slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slideout_left);
			frlEditTextContaner.startAnimation(slideOutLeft);
			frlEditTextContaner.setVisibility(View.GONE);
		}
		
		private void animateNavigator(boolean bHideNavigator){
			// Animates only on a real change of visibility, so the calls made on every drag move
			// do nothing after the first.
			if(bHideNavigator && frlNavigationContainer.getVisibility() == View.VISIBLE){
				Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
				frlNavigationContainer.startAnimation(slideToBottom);
				frlNavigationContainer.setVisibility(View.GONE);
			}
			else if(!bHideNavigator && frlNavigationContainer.getVisibility() == View.GONE){
				Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
				frlNavigationContainer.startAnimation(slideToTop);
				frlNavigationContainer.setVisibility(View.VISIBLE);
			}
		}
			
}
