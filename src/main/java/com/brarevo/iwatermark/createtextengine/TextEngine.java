/*
 * Runs the text-entry panel. TextEngineWork makes the panel visible, finds its buttons and edit
 * box under the given parent, and attaches one shared click handler to the buttons. That handler
 * appends a symbol, the current time or the current date to the edit box. It hands the finished
 * text to the done listener, and for the alignment buttons it reports a Paint.Align and also sets
 * the edit box's gravity. TextEngineWork must run before setText or setTextAlignment, because both
 * use the edit box it looks up.
 */
package com.brarevo.iwatermark.createtextengine;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brarevo.iwatermark.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TextEngine 
{
	private View fvParent;
	
	private Button fbtnDate;
	private Button fbtnTime;
	private Button fbtnC;
	private Button fbtnR;
	private Button fbtnTM;
	public EditText fedtText;
	private Button fbtnOK;
	
	private Button fbtnLeftAlign;
	private Button fbtnCenterAlign;
	private Button fbtnRightAlign;
	
	private onTextDoneListener fOnTextDoneListener = null;
	private onAlignListener fOnAlignListener = null;
	
	/**
	 * One handler serves every button, and it picks the action by comparing references. A view
	 * that matches no field does nothing.
	 */
	private View.OnClickListener fbtnClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Button btnCaller = (Button)v;
			if (btnCaller == fbtnC)
				fedtText.append(Html.fromHtml("&copy;"));
			else if (btnCaller == fbtnR)
				fedtText.append(Html.fromHtml("&reg;"));
			else if (btnCaller == fbtnTM)
				fedtText.append(Html.fromHtml("&trade;"));			
			else if (btnCaller == fbtnTime)
			{
				Calendar c = Calendar.getInstance();
	            // "k" gives the hour of the day as 1 to 24, and minutes and seconds are not
	            // padded, so 9:05:07 is appended as "9:5:7".
	            String TIME_FORMAT = "k:m:s";
	            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
	            fedtText.append(sdf.format(c.getTime()));
			}
			else if (btnCaller == fbtnDate)
			{
				Calendar c = Calendar.getInstance();
	            // Every field is zero-padded, so the date always has the form four digits, dash,
	            // two digits, dash, two digits.
	            String DATE_FORMAT = "yyyy-MM-dd";
	            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	            fedtText.append(sdf.format(c.getTime()));
			}
			else if (btnCaller == fbtnOK)
			{
				// The listener gets the plain string. With no listener set, OK does nothing, and
				// the panel stays visible either way.
				if (fOnTextDoneListener != null)
					fOnTextDoneListener.onTextDone(fedtText.getText().toString());
			}
			
			else if ((btnCaller == fbtnLeftAlign) || (btnCaller == fbtnCenterAlign) || (btnCaller == fbtnRightAlign))
			{
				// Any button other than left or center maps to RIGHT.
				Paint.Align textAlign;
				
				if (btnCaller == fbtnLeftAlign)
					textAlign = Paint.Align.LEFT;
				else
					if (btnCaller == fbtnCenterAlign)
						textAlign = Paint.Align.CENTER;
					else
						textAlign = Paint.Align.RIGHT;
				
				// The listener is told before the gravity changes, so it sees the new alignment
				// while the edit box still shows the old one.
				if (fOnAlignListener != null)
					fOnAlignListener.onAlign(textAlign);
				
				// TOP keeps the text at the top of the box, and the button supplies only the
				// horizontal bits. This is the same mapping that setTextAlignment uses.
				int align = Gravity.TOP;
				align |= (btnCaller == fbtnLeftAlign ? Gravity.LEFT : (btnCaller == fbtnCenterAlign ? Gravity.CENTER : Gravity.RIGHT));
				fedtText.setGravity(align);
			}
		}
	};
	
	public interface onTextDoneListener
	{
		void onTextDone(String AText);
	}
	
	public interface onAlignListener
	{
		void onAlign(Paint.Align TextAlign);
	}
	
	/**
	 * The parent must contain every id used here, because findViewById returns null for a missing
	 * id and the next call on that view then throws.
	 */
	public void TextEngineWork(Context AContext, View AParent)
	{
		fvParent = AParent;
		RelativeLayout rlTextLayout = (RelativeLayout)fvParent.findViewById(R.id.et_TextLayout);
		rlTextLayout.setVisibility(View.VISIBLE);
		
		fbtnC = (Button) AParent.findViewById(R.id.et_BtnC);
		// The label is built from an HTML entity, so the button shows the symbol character itself.
		fbtnC.setText(Html.fromHtml("&copy;"));
		fbtnC.setOnClickListener(fbtnClick);
		
		fbtnR = (Button) AParent.findViewById(R.id.et_BtnR);
		fbtnR.setText(Html.fromHtml("&reg;"));
		fbtnR.setOnClickListener(fbtnClick);
		
		fbtnTM = (Button) AParent.findViewById(R.id.et_BtnTM);
		fbtnTM.setText(Html.fromHtml("&trade;"));
		fbtnTM.setOnClickListener(fbtnClick);
		
		fbtnTime = (Button) AParent.findViewById(R.id.et_BtnTime);
		fbtnTime.setOnClickListener(fbtnClick);
		
		fbtnDate = (Button) AParent.findViewById(R.id.et_BtnDate);
		fbtnDate.setOnClickListener(fbtnClick);
		
		fedtText = (EditText)AParent.findViewById(R.id.et_EdtText);
		fedtText.setOnClickListener(fbtnClick);
		// This replaces the shared handler set on the previous line. Taps on the edit box
		// therefore do nothing here.
		fedtText.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				return;
			}
		});
		
		fedtText.requestFocus();
		InputMethodManager imm = (InputMethodManager)AContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the soft keyboard even though the focus came from code rather than a
		// tap.
		imm.showSoftInput(fedtText,InputMethodManager.SHOW_FORCED);
		
		fbtnOK = (Button)AParent.findViewById(R.id.et_BtnOK);
		fbtnOK.setOnClickListener(fbtnClick);
		
		fbtnLeftAlign = (Button)AParent.findViewById(R.id.et_btnLeftAlign);
		fbtnLeftAlign.setOnClickListener(fbtnClick);
		fbtnCenterAlign = (Button)AParent.findViewById(R.id.et_btnCenterAlign);
		fbtnCenterAlign.setOnClickListener(fbtnClick);
		fbtnRightAlign = (Button)AParent.findViewById(R.id.et_btnRightAlign);
		fbtnRightAlign.setOnClickListener(fbtnClick);
	}
	
	public void setOnTextDoneListener(onTextDoneListener AOnTextDoneListener)
	{
		fOnTextDoneListener = AOnTextDoneListener;
	}
	
	public void setOnAlignListener(onAlignListener AOnAlignListener)
	{
		fOnAlignListener = AOnAlignListener;
	}
	
	/**
	 * Replaces the whole content. Requires TextEngineWork to have run first.
	 */
	public void setText(String AText)
	{
		fedtText.setText(AText);
	}
	
	/**
	 * Uses the same gravity mapping as the alignment buttons but does not call the align listener.
	 * This lets the edit box be synced to a stored alignment without echoing the value back.
	 */
	public void setTextAlignment(Paint.Align AAlign)
	{
		int align = Gravity.TOP;
		align |= (AAlign == Paint.Align.LEFT ? Gravity.LEFT : (AAlign == Paint.Align.CENTER ? Gravity.CENTER : Gravity.RIGHT));
		fedtText.setGravity(align);
	}
}
