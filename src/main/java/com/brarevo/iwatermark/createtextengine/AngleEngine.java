/*
 * Runs the rotation panel: seek-bar progress is shifted by 180 into a signed angle, shown in
 * degrees and passed to an angle-change listener, and an OK button signals completion.
 * AngleEngineWork must run before setAngle because it binds the widgets. setAngle takes raw bar
 * progress rather than degrees, and the touch-owned flag decides whether those set values are
 * reported back to the listener.
 */
package com.brarevo.iwatermark.createtextengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarevo.iwatermark.R;

public class AngleEngine 
{
	private Button   fbtnOk;			//角度確定按鈕
	private SeekBar  fsbAngle;			//進度條
	private TextView ftvAngle;			//角度值	
	private View fvParent;				//父视图
	private boolean fbTouchOwned = false;		//是否脱离了本身的触屏控制
	private onAngleChangeListener fOnAngleChangeListener;	//角度發生變化時的事件
	private onAngleDoneListener   fOnAngleDoneListener;	//點擊確認時的事件	
	//********************************
	//進度發生變化時的事件
	//********************************
	private SeekBar.OnSeekBarChangeListener FSeekBarChange = new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar){}		
		public void onStartTrackingTouch(SeekBar seekBar){}
		// Fires for drags and for setAngle alike. fromUser is ignored, so only fbTouchOwned keeps
		// programmatic moves from reaching the listener.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{		
			// Shifts the progress so that 180 means no rotation: progress 0 gives -180, 180 gives
			// 0 and 270 gives 90.
			int iProgress = progress-180;
			ftvAngle.setText(Integer.toString(iProgress) + "\u00B0");
			if(!fbTouchOwned && (fOnAngleChangeListener!=null))
			{	fOnAngleChangeListener.onAngleChange(iProgress);}
			
		}
	};
	//********************************
	//點擊時觸發的事件
	//********************************
	private View.OnClickListener FBtnClick = new View.OnClickListener()
	{		
		public void onClick(View v) 
		{
			Button caller = (Button)v;
			// Only clicks from fbtnOk, with a listener present, signal completion.
			if((caller == fbtnOk)&&(fOnAngleDoneListener!=null))
			{
				fOnAngleDoneListener.onAngleDone();
			}
		}
	};
	//********************************
	//入口参数：
	//AParent：父视图
	//********************************
	public void AngleEngineWork(Context AContext,View AParent)
	{
		fvParent = AParent;
		//使视图显现
		RelativeLayout rl = (RelativeLayout)fvParent.findViewById(R.id.et_AngleLayout);
		rl.setVisibility(View.VISIBLE);
		//从视图中引出相应的组件
		fbtnOk     = (Button)AParent.findViewById(R.id.et_btnAngleOK);
		fbtnOk.setOnClickListener(FBtnClick);		
		ftvAngle   = (TextView)AParent.findViewById(R.id.et_tvAngle);
		fsbAngle   = (SeekBar)AParent.findViewById(R.id.et_sbAngle);
		fsbAngle.setOnSeekBarChangeListener(FSeekBarChange);
	}
	//********************************
	//設置角度改變時的事件
	//********************************
	public void setOnAngleChangeListener(onAngleChangeListener AOnAngleChangeListener)
	{
		fOnAngleChangeListener = AOnAngleChangeListener;
	}
	//********************************
	//設置點擊確定按鈕時的事件
	//********************************
	public void setOnAngleDoneListener(onAngleDoneListener AOnAngleDoneListener)
	{
		fOnAngleDoneListener = AOnAngleDoneListener;
	}
	//********************************
	//從圖形屏幕獲取角度發生變化時
	//設置為圖形屏幕角度
	//********************************
	public void setAngle(int AProgress)
	{
		// Takes raw progress, not degrees, so showing 30° means passing 210. The label changes
		// only through onProgressChanged, and SeekBar skips that callback if the value is
		// unchanged.
		fsbAngle.setProgress(AProgress);
	}
	//********************************
	//設置是否脱离触屏影响
	//********************************
	public void setTouchOwned(boolean AOwned)
	{
		fbTouchOwned = AOwned; 
	}
	//********************************
	//回调定义
	//********************************
	public interface onAngleChangeListener
	{
		void onAngleChange(int AProgress);
	}
	public interface onAngleDoneListener
	{
		public void onAngleDone();
	}	
}
