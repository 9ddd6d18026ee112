/*
 * Runs an angle picker inside a parent view. AngleEngineWork shows the angle panel, finds the OK
 * button, label and seek bar by id, and attaches the two listeners. It must run before setAngle,
 * which uses the seek bar it finds. Each progress change updates the degree label and is passed to
 * the change listener unless touch ownership is set. OK only notifies the done listener.
 */
package com.melrinix.iwatermark.createtextengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrinix.iwatermark.R;

public class AngleEngine {

	private SeekBar fsbAngle;
	private TextView ftvAngle;
	private Button fbtnOk;
	
	private View fvParent;
	
	private onAngleChangeListener fOnAngleChangeListener;
	private onAngleDoneListener fOnAngleDoneListener;
	
	/**
	 * While true, progress changes still update the label but are not passed to the change
	 * listener; setTouchOwned sets it and it starts false.
	 */
	private boolean fbTouchOwned = false;
	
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
			
			// the bar runs 0..360, shown as -180..180 degrees
			int iProgress = progress - 180;
			
			// For example, progress 225 shows "45°" and progress 0 shows "-180°".
			ftvAngle.setText(Integer.toString(iProgress) + "°");

			// The change listener gets the shifted degree value, not the raw progress.
			if (!fbTouchOwned)
				if (fOnAngleChangeListener != null)
				{
					fOnAngleChangeListener.onAngleChange(iProgress);
				}
		}
	};
	
	private View.OnClickListener FBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Button caller = (Button) v;
			
			
			if (caller == fbtnOk)
			{
				if (fOnAngleDoneListener != null)
					fOnAngleDoneListener.onAngleDone();
			}
		}
	};
	
	/**
	 * Must be called before setAngle, since it is the only place fsbAngle is assigned; the views
	 * are looked up in AParent.
	 */
	public void AngleEngineWork (Context AContext, View AParent) {
		
		fvParent = AParent;
		
		RelativeLayout rlAngle = (RelativeLayout) fvParent.findViewById(R.id.et_AngleLayout);
		rlAngle.setVisibility(View.VISIBLE);
		
		fbtnOk = (Button) AParent.findViewById(R.id.et_btnAngleOK);
		fbtnOk.setOnClickListener(FBtnClick);
		
		ftvAngle = (TextView) AParent.findViewById(R.id.et_tvAngle);
		
		fsbAngle = (SeekBar) AParent.findViewById(R.id.et_sbAngle);
		fsbAngle.setOnSeekBarChangeListener(FSeekBarChange);	
	}
	
	public void setOnAngleChangeListener(onAngleChangeListener AOnAngleChangeListener) {
		fOnAngleChangeListener = AOnAngleChangeListener;
	}
	
	public void setOnAngleDoneListener(onAngleDoneListener AOnAngleDoneListener) {
		fOnAngleDoneListener = AOnAngleDoneListener;
	}
	
	public interface onAngleChangeListener {
		public void onAngleChange(int angle);
	}
	
	public interface onAngleDoneListener {
		public void onAngleDone();
	}
	
	/**
	 * Takes raw bar progress, not degrees, so 30° is progress 210; SeekBar.setProgress calls
	 * onProgressChanged when the value changes, so the change listener hears it unless touch is
	 * owned.
	 */
	public void setAngle(int AProgress)
	{
		fsbAngle.setProgress(AProgress);
	}

	public void setTouchOwned(boolean AOwned)
	{
		fbTouchOwned = AOwned;
	}
}
