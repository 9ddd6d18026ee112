/*
 * Runs the text-size panel. TextSizeEngineWork shows it, wires the OK button to the done listener,
 * and wires the seek bar to a handler. On each progress change that handler updates the size label
 * and, unless touch ownership is set, forwards the value to the size-change listener. setTextSize
 * moves the bar, so it can fire that handler and reach the listener too.
 */
package com.brarevo.iwatermark.createtextengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarevo.iwatermark.R;

public class TextSizeEngine 
{
	private View fvParent;
	/**
	 * When true, bar changes still update the label but are not forwarded to the size-change
	 * listener.
	 */
	private boolean fbTouchOwned = false;
	
	private Button fbtnOk;
	private TextView ftvSize;
	private SeekBar fsbSize;
	
	private onSizeChangeListener fOnSizeChangeListener;
	private onSizeDoneListener fOnSizeDoneListener;
	
	public interface onSizeChangeListener
	{
		void onSizeChange(int ANewSize);
	}
	
	public interface onSizeDoneListener
	{
		void onSizeDone();
	}
	
	private SeekBar.OnSeekBarChangeListener FSeekBarChange = new SeekBar.OnSeekBarChangeListener() 
	{	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
					
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
					
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) 
		{
			ftvSize.setText(Integer.toString(progress));
			// fromUser is ignored, so a change made through setTextSize is forwarded like a drag,
			// unless fbTouchOwned is set.
			if (fbTouchOwned == false)
				if (fOnSizeChangeListener != null)
					fOnSizeChangeListener.onSizeChange(progress);
		}
	};
	
	private View.OnClickListener FBtnClick = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			Button btnCaller = (Button) v;
			
			// Only the OK button triggers the done callback, and nothing happens without a
			// listener.
			if ((btnCaller == fbtnOk) && (fOnSizeDoneListener != null))
				fOnSizeDoneListener.onSizeDone();			
		}
	};
	
	public void TextSizeEngineWork(Context AContext, View AParent)
	{
		fvParent = AParent;
		RelativeLayout rlTextLayout = (RelativeLayout)fvParent.findViewById(R.id.et_SizeLayout);
		rlTextLayout.setVisibility(View.VISIBLE);
		
		fbtnOk = (Button) AParent.findViewById(R.id.et_btnSizeOK);
		fbtnOk.setOnClickListener(FBtnClick);
		
		ftvSize = (TextView) AParent.findViewById(R.id.et_tvActualSize);
		fsbSize = (SeekBar) AParent.findViewById(R.id.et_sbTextSize);
		fsbSize.setOnSeekBarChangeListener(FSeekBarChange);
	}
	
	public void setOnSizeChangeListener(onSizeChangeListener AOnSizeChangeListener)
	{
		fOnSizeChangeListener = AOnSizeChangeListener;
	}
	
	public void setOnSizeDoneListener(onSizeDoneListener AOnSizeDoneListener)
	{
		fOnSizeDoneListener= AOnSizeDoneListener;
	}

	/**
	 * The label is set first from the raw value. setProgress then clamps the value to the bar's
	 * range and fires onProgressChanged only if the progress actually changes, which can rewrite
	 * the label with the clamped value.
	 */
	public void setTextSize(int ATextSize)
	{
		ftvSize.setText(Integer.toString(ATextSize));
		fsbSize.setProgress(ATextSize);
	}
	
	public void setTouchOwned(boolean AOwned)
	{
		fbTouchOwned = AOwned;
	}
}
