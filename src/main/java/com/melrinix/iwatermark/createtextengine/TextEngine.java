/*
 * Drives the text-entry panel: TextEngineWork shows the text layout, finds its buttons and edit
 * field, focuses the field and forces the soft keyboard open. Symbol, time and date buttons append
 * to the field's current text, the align buttons report a Paint.Align to a listener and mirror it
 * on the field's gravity, and Ok hands the field's whole text to the done listener. setText and
 * setTextAlignment let a caller load an existing text and alignment; they use the field found by
 * TextEngineWork, so they must come after it.
 */
package com.melrinix.iwatermark.createtextengine;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.melrinix.iwatermark.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TextEngine 
{
	private View 						fvParent;
	/**
	 * Public so callers can reach the edit field directly; it stays null until TextEngineWork
	 * runs.
	 */
	public EditText						fedtText;

	private Button 						fbtnOK;
	private Button 						fbtnC;
	private Button 						fbtnR;
	private Button 						fbtnTM;
	private Button 						fbtnTime;
	private Button 						fbtnDate;

	private Button						fbtnLeftAlign;
	private Button						fbtnCenterAlign;
	private Button						fbtnRightAlign;

	private onTextDoneListener			fOnTextDoneListener  = null;
	private onAlignListener				fOnAlignListener = null;

	public interface onTextDoneListener 
	{
		void onTextDone(String AText);
	}

	public interface onAlignListener 
	{
		void onAlign(Paint.Align AAlign);
	}

	/**
	 * Shared by every button; the branches are tested in order and a view matching none of them
	 * does nothing.
	 */
	private View.OnClickListener 		fbtnClick = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			Button btnSrc = (Button) v;

			if (btnSrc == fbtnC) 								// Copyright
			{
				fedtText.append(Html.fromHtml("&copy;"));
			}
			else if (btnSrc == fbtnR) 							// Registered
			{
				fedtText.append(Html.fromHtml("&reg;"));
			}
			else if (btnSrc == fbtnTM) 							// Trade Mark
			{
				fedtText.append(Html.fromHtml("&trade;"));
			}

			else if (btnSrc == fbtnTime) 						// Time
			{
				Calendar c = Calendar.getInstance();
				// k is the hour from 1 to 24 and no field is zero-padded, so a clock at 9:05:03
				// appends 9:5:3.
				final String TIME_FORMAT = "k:m:s";

				// The pattern is read in the default locale, and the clock is read at the moment
				// of the click.
				SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);

				fedtText.append(sdf.format(c.getTime()));
			}
			else if (btnSrc == fbtnDate) 						// Date
			{
				Calendar c = Calendar.getInstance();
				// Month and day are zero-padded, so with a four-digit year the appended text is
				// always ten characters long.
				final String DATE_FORMAT = "yyyy-MM-dd";

				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

				fedtText.append(sdf.format(c.getTime()));
			}

			// Ok button
			else if (btnSrc == fbtnOK) 							// OK
			{
				if (fOnTextDoneListener != null) 				// Finish
				{
					// Sends the text as a plain String, so any styling spans in the field are
					// dropped.
					fOnTextDoneListener.onTextDone(fedtText.getText().toString());
				}
			}

			// Align
			else if (btnSrc == fbtnLeftAlign || btnSrc == fbtnCenterAlign || btnSrc == fbtnRightAlign) 
			{
				Paint.Align	align;
	
				// This branch is reached only for one of the three align buttons, so the final
				// else can only mean right.
				if (btnSrc == fbtnLeftAlign) align = Paint.Align.LEFT;
				else if (btnSrc == fbtnCenterAlign) align = Paint.Align.CENTER;
				else align = Paint.Align.RIGHT;

						
				// The listener is told first and the field's gravity follows, so the field
				// previews the same alignment the listener was sent.
				if (fOnAlignListener != null) 					// Align
				{
					fOnAlignListener.onAlign(align);
				}
				
				// Set align for EditText
				
				int		iAlign;
				
				if (btnSrc == fbtnLeftAlign) iAlign = Gravity.LEFT;
				else if (btnSrc == fbtnCenterAlign) iAlign = Gravity.CENTER;
				else iAlign = Gravity.RIGHT;
				
				// TOP keeps the text anchored to the field's upper edge while the horizontal
				// alignment changes.
				fedtText.setGravity(Gravity.TOP | iAlign);
			}
		}
	};

	public void TextEngineWork(Context AContext, View AParent) 
	{
		fvParent = AParent;

		RelativeLayout rlText = (RelativeLayout) fvParent
				.findViewById(R.id.et_TextLayout);
		rlText.setVisibility(View.VISIBLE);

		fbtnC = (Button) AParent.findViewById(R.id.et_BtnC);
		// Captions come from the same entities the click handler appends, so each button shows
		// exactly the symbol it inserts.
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

		fedtText = (EditText) AParent.findViewById(R.id.et_EdtText);
		fedtText.setOnClickListener(fbtnClick);
		// This replaces the listener set just above, so taps on the field reach an empty handler
		// instead of the shared one.
		fedtText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
			}
		});
		// Focus comes first so the keyboard request below targets this field.
		fedtText.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)AContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
		imm.showSoftInput(fedtText, InputMethodManager.SHOW_FORCED);

		fbtnOK = (Button)AParent.findViewById(R.id.et_BtnOK);
		fbtnOK.setOnClickListener(fbtnClick);

		fbtnLeftAlign = (Button)AParent.findViewById(R.id.et_btnLeftAlign);
		fbtnLeftAlign.setOnClickListener(fbtnClick);

		fbtnCenterAlign = (Button)AParent.findViewById(R.id.et_btnCenterAlign);
		fbtnCenterAlign.setOnClickListener(fbtnClick);

		fbtnRightAlign = (Button)AParent.findViewById(R.id.et_btnRightAlign);
		fbtnRightAlign.setOnClickListener(fbtnClick);
	}

	public void setOnTextDoneListener(
			onTextDoneListener AOnTextDoneListener) 
	{
		fOnTextDoneListener = AOnTextDoneListener;
	}

	public void setOnAlignListener(
			onAlignListener AOnAlignListener) 
	{
		fOnAlignListener = AOnAlignListener;
	}

	public void setText(String AText) 
	{
		fedtText.setText(AText);
	}
	
	/**
	 * Uses the same mapping as the align branch of the click handler but does not notify the align
	 * listener, so loading an alignment does not echo back to the caller; any value other than
	 * LEFT or CENTER, null included, gives right.
	 */
	public void setTextAlignment(Paint.Align AAlign)
	{
		int		iAlignment;
		
		if 		(AAlign == Paint.Align.LEFT)	iAlignment = Gravity.LEFT;
		else if (AAlign == Paint.Align.CENTER)	iAlignment = Gravity.CENTER;
		else									iAlignment = Gravity.RIGHT;
				
		fedtText.setGravity(Gravity.TOP | iAlignment);
	}
}
