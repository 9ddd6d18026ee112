/*
 * Runs the opacity panel: OpacityEngineWork shows its layout and wires the seek bar and the OK
 * button. Each progress change updates a percentage label and passes the raw value to the change
 * listener, and OK calls the done listener. setOpacity uses the seek bar, so it must come after
 * OpacityEngineWork.
 */
package com.brarevo.iwatermark.createtextengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarevo.iwatermark.R;

public class OpacityEngine {
	
	private SeekBar fsbOpacity;
	private TextView ftvOpacity;
	private Button fbtnOk;
	private View fvParent;
	
	public void OpacityEngineWork(Context AContext,View AParent){
		
		fvParent = AParent;
			
		RelativeLayout rlTextLayout = (RelativeLayout)fvParent.findViewById(R.id.et_OpacityLayout);
		rlTextLayout.setVisibility(View.VISIBLE);
		
		fbtnOk = (Button)AParent.findViewById(R.id.et_btnOpacityOK);
		fbtnOk.setOnClickListener(FBtnClick);
		
		ftvOpacity = (TextView)AParent.findViewById(R.id.et_tvOpacity);
		
		fsbOpacity = (SeekBar)AParent.findViewById(R.id.et_sbOpacity);
		fsbOpacity.setOnSeekBarChangeListener(FSeekBarChange);
	}
	
	public interface onOpacityChangeListener {
        public void onOpacityChange(int AOpacity);
    }

    private onOpacityChangeListener fOnOpacityChangeListener;

    public void setOnOpacityChangeListener(onOpacityChangeListener AOnOpacityChangeListener) {
            fOnOpacityChangeListener = AOnOpacityChangeListener;
    }
    
    public interface onOpacityDoneListener {
        public void onOpacityDone();
    }

    private onOpacityDoneListener fOnOpacityDoneListener;

    public void setOnOpacityDoneListener(onOpacityDoneListener AOnOpacityDoneListener) {
    	fOnOpacityDoneListener = AOnOpacityDoneListener;
    }
    
    /**
     * When the value differs from the current one, the seek bar fires onProgressChanged, so
     * setting it also updates the label and notifies the change listener.
     */
    public void setOpacity(int AOpacity){
    	fsbOpacity.setProgress(AOpacity);
    }
    
	private SeekBar.OnSeekBarChangeListener FSeekBarChange = new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// progress runs 0..255, shown as a percentage
			int iProgress = (int) ((progress / 255.0f) * 100.0f);
			
			// Integer truncation gives, for example, 128 → 50.19 → "50%", while 255 gives exactly
			// "100%".
			ftvOpacity.setText(String.valueOf(Integer.toString(iProgress))+"%");

			if(fOnOpacityChangeListener != null){
            	// The listener gets the raw 0..255 progress, not the percentage shown.
            	fOnOpacityChangeListener.onOpacityChange(progress);
            }
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	};
	
    private View.OnClickListener FBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button caller = (Button) v;
           
            if(caller == fbtnOk){
            	if(fOnOpacityDoneListener != null){            		
            		fOnOpacityDoneListener.onOpacityDone();
            	}
            }
        }
    };
    
    
}
