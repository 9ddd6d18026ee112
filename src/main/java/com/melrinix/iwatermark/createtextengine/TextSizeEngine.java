/*
 * Drives the text-size panel: TextSizeEngineWork shows the size layout and wires a SeekBar, a size
 * label and an Ok button. Every progress change rewrites the label and, unless touch is owned from
 * outside, reports the new size to the change listener, while Ok only notifies the done listener.
 * setTextSize moves the bar and label through the fields TextSizeEngineWork fills, so it must come
 * after it.
 */
package com.melrinix.iwatermark.createtextengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrinix.iwatermark.R;

public class TextSizeEngine 
{
	private View 		fvParent;
	
	private SeekBar		fsbSize;
	private TextView	ftvSize;
	private Button 		fbtnOk;

	private onSizeChangeListener 	fOnSizeChangeListener;
	private onSizeDoneListener 		fOnSizeDoneListener;

	/**
	 * While true, progress changes still update the label but are not reported to the change
	 * listener.
	 */
	private boolean		fbTouchOwned = false;

	public interface onSizeChangeListener 
	{
		void onSizeChange(int ASize);
	}

	public interface onSizeDoneListener 
	{
		void onSizeDone();
	}

	private SeekBar.OnSeekBarChangeListener 	FSeekBarChange = new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) 
		{
			// Set before the owned check so the label tracks the bar in both modes.
			ftvSize.setText(Integer.toString(progress));

			if (!fbTouchOwned) 														// Not owned from outside
			{
				if (fOnSizeChangeListener != null) 
				{
					fOnSizeChangeListener.onSizeChange(progress);
				}
			}
		}
	};

	private View.OnClickListener 	FBtnClick = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			Button btnSrc = (Button) v;

			if (btnSrc == fbtnOk) 													// Ok button
			{
				if (fOnSizeDoneListener != null) 									// Finish
					fOnSizeDoneListener.onSizeDone();
			}
		}
	};

	public void TextSizeEngineWork(Context AContext, View AParent) 
	{
		fvParent = AParent;

		RelativeLayout rlSize = (RelativeLayout) fvParent
				.findViewById(R.id.et_SizeLayout);
		rlSize.setVisibility(View.VISIBLE);

		fbtnOk = (Button) AParent.findViewById(R.id.et_btnSizeOK);
		fbtnOk.setOnClickListener(FBtnClick);

		ftvSize = (TextView) AParent
				.findViewById(R.id.et_tvActualSize);

		fsbSize = (SeekBar) AParent.findViewById(R.id.et_sbTextSize);
		fsbSize.setOnSeekBarChangeListener(FSeekBarChange);
	}

	public void setOnSizeChangeListener(onSizeChangeListener AOnSizeChangeListener) 
	{
		fOnSizeChangeListener = AOnSizeChangeListener;
	}

	public void setOnSizeDoneListener(onSizeDoneListener AOnSizeDoneListener) 
	{
		fOnSizeDoneListener = AOnSizeDoneListener;
	}

	public void setTextSize(int ATextSize) 
	{
		ftvSize.setText(Integer.toString(ATextSize));
		// setProgress fires onProgressChanged when the value actually changes, so unless touch is
		// owned the change listener is called here too.
		fsbSize.setProgress(ATextSize);
	}

	// When TextSize dialog is active, but it is controlled from outside 	

	public void setTouchOwned(boolean AOwned) 
	{
		fbTouchOwned = AOwned;
	}
}
