/*
 * Runs an opacity picker inside a parent view. OpacityEngineWork shows the opacity panel, finds
 * the OK button, label and seek bar, and attaches the listeners; it must run before setOpacity.
 * Each progress change shows a truncated percentage and always passes the raw value to the change
 * listener. OK notifies the done listener.
 */
package com.melrinix.iwatermark.createtextengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrinix.iwatermark.R;

public class OpacityEngine {

	private SeekBar fsbOpacity;
	private TextView ftvOpacity;
	private Button fbtnOk;
	
	private View fvParent;
	
	private onOpacityChangeListener fOnOpacityChangeListener;
	private onOpacityDoneListener fOnOpacityDoneListener;
	
	private SeekBar.OnSeekBarChangeListener FSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// the bar runs 0..255, shown as a percentage
			int iPercent;
			// The cast truncates: 128 gives 50.19, shown as 50%; 1 shows 0% and 255 shows 100%.
			iPercent = (int) (((float)progress/255.0f) * 100.0f);
			ftvOpacity.setText(Integer.toString(iPercent) + "%");

			if (fOnOpacityChangeListener != null)
			{
				// The listener gets the raw 0..255 value, not the percentage.
				fOnOpacityChangeListener.onOpacityChange(progress);
			}
		}
	};

	private View.OnClickListener FBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Button caller = (Button) v;
			
			
			// Only the OK button is registered with this listener.
			if (caller == fbtnOk)
			{
				if (fOnOpacityDoneListener != null)
					fOnOpacityDoneListener.onOpacityDone();
			}
		}
	};
	
	public void OpacityEngineWork (Context AContext, View AParent) {
		
		fvParent = AParent;
		
		RelativeLayout rlOpacity = (RelativeLayout) fvParent.findViewById(R.id.et_OpacityLayout);
		rlOpacity.setVisibility(View.VISIBLE);
		
		fbtnOk = (Button) AParent.findViewById(R.id.et_btnOpacityOK);
		fbtnOk.setOnClickListener(FBtnClick);
		
		ftvOpacity = (TextView) AParent.findViewById(R.id.et_tvOpacity);
		
		fsbOpacity = (SeekBar) AParent.findViewById(R.id.et_sbOpacity);
		fsbOpacity.setOnSeekBarChangeListener(FSeekBarChange);		
	}

	public void setOnOpacityChangeListener(onOpacityChangeListener AOnOpacityChangeListener) {
		fOnOpacityChangeListener = AOnOpacityChangeListener;
	}
	
	public void setOnOpacityDoneListener(onOpacityDoneListener AOnOpacityDoneListener) {
		fOnOpacityDoneListener = AOnOpacityDoneListener;
	}

	public interface onOpacityChangeListener {
		public void onOpacityChange(int opacity);
	}
	
	public interface onOpacityDoneListener {
		public void onOpacityDone();
	}

	/**
	 * Takes a raw 0..255 value; setProgress fires onProgressChanged when the value changes, so the
	 * change listener also hears programmatic updates.
	 */
	public void setOpacity(int AOpacity)
	{
		fsbOpacity.setProgress(AOpacity);
	}
}
