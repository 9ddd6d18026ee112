/*
 * Runs the scale panel: a seek bar whose progress is shown as a percentage and passed on as a size
 * change, a fit checkbox that disables the bar while checked, and an OK button that signals
 * completion. GraphScaleEngineWork must run before setScale because it binds the widgets, and each
 * listener is read when its event fires. The touch-owned flag lets a caller push a value in
 * through setScale without it being reported back as a size change.
 */
package com.brarevo.iwatermark.creategraphicengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarevo.iwatermark.R;

public class GraphScaleEngine 
{
	private Button   fbtnOk;				//确定
	private SeekBar  fsbScale;				//进度条
	private TextView ftvScale;				//进度值
	private CheckBox fcbFit;				//是否适合
	private View fvParent;					//父视图
	/**
	 * While this is true, progress changes still update the label but are not passed to the
	 * size-change listener.
	 */
	private boolean fbTouchOwned = false;		//是否脱离了本身的触屏控制
	private onSizeChangeListener fOnSizeChangeListener;	//进度条发生变化时触发的事件
	private onSizeDoneListener fOnSizeDoneListener;		//点击确定时发生的事件 
	private onCheckChangedListener fOnCheckChangedListener; //適合勾選時的事件
	//********************************
	//進度條發生變化時的事件
	//********************************
	private SeekBar.OnSeekBarChangeListener FSeekBarChange = new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar){}		
		public void onStartTrackingTouch(SeekBar seekBar){}		
		// Fires for user drags and for setProgress calls alike. Since fromUser is ignored, only
		// fbTouchOwned keeps a value set through setScale from reaching the listener.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// The progress is shown as is, so 75 reads as 75%.
			ftvScale.setText(Integer.toString(progress) + "%");
			if(!fbTouchOwned && 
					(fOnSizeChangeListener!=null))
			{
				fOnSizeChangeListener.onSizeChange(progress);
			}
		}
	};
	//********************************
	//當CheckBox發生變化時的事件
	//********************************
	private CompoundButton.OnCheckedChangeListener FCheckChanged = new CompoundButton.OnCheckedChangeListener()
	{		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The listener learns the new state before the bar is enabled or disabled.
			if(fOnCheckChangedListener!=null)
			{
				fOnCheckChangedListener.onCheckChanged(isChecked);
			}
			// Checking fit freezes the bar at its current value, and unchecking releases it
			// without changing the progress.
			if(isChecked)
			{
				fsbScale.setEnabled(false);
			}
			else
			{
				fsbScale.setEnabled(true);
			}
		}
	};
	//********************************
	//按鈕點擊時觸發的事件
	//********************************
	private  View.OnClickListener FBtnClick = new View.OnClickListener()
	{		
		public void onClick(View v)
		{
			Button caller = (Button)v;
			// Comparing with fbtnOk means a click from any other view this handler is attached to
			// is ignored.
			if((caller == fbtnOk)&&(fOnSizeDoneListener != null))
			{
				fOnSizeDoneListener.onSizeDone();
			}
		}
	};    
	//********************************
	//入口参数：
	//AParent：父视图
	//********************************
	public void GraphScaleEngineWork(Context AContext,View AParent)
	{
		fvParent = AParent;
		//使视图显现
		RelativeLayout rl = (RelativeLayout)fvParent.findViewById(R.id.et_ScaleLayout);
		rl.setVisibility(View.VISIBLE);
		fbtnOk     = (Button)AParent.findViewById(R.id.et_btnScaleOK);
		fbtnOk.setOnClickListener(FBtnClick);		
		ftvScale   = (TextView)AParent.findViewById(R.id.et_tvActuaScale);
		fsbScale   = (SeekBar)AParent.findViewById(R.id.et_sbScale);
		fsbScale.setOnSeekBarChangeListener(FSeekBarChange);
		fcbFit     = (CheckBox)AParent.findViewById(R.id.et_cbScaleFit);
		fcbFit.setOnCheckedChangeListener(FCheckChanged);
	}
	//********************************
	//設置滑動條值變化時觸發的事件
	//********************************
	public void setOnSizeChangeListener(onSizeChangeListener AOnSizeChangeListener)
	{
		fOnSizeChangeListener = AOnSizeChangeListener;
	}
	//********************************
	//設置點擊確定按鈕時觸發的事件
	//********************************
	public void setOnSizeDoneListener(onSizeDoneListener AOnSizeDoneListener)
	{
		fOnSizeDoneListener = AOnSizeDoneListener;
	}
	//********************************
	//設置勾選適合checkbox時觸發的事件
	//********************************
	public void setOnCheckChangedListener(onCheckChangedListener AOnCheckChangedListener)
	{
		fOnCheckChangedListener = AOnCheckChangedListener;
	}
	//********************************
	//從圖形屏幕獲取字體發生變化時
	//設置為圖形屏幕字體大小
	//********************************
	public void setScale(int AScale)
	{
		// The label is set here as well because SeekBar fires no change callback when AScale
		// equals the current progress.
		ftvScale.setText(Integer.toString(AScale)+ "%");
		// Unless setTouchOwned(true) is in effect, this also reaches the size-change listener
		// through onProgressChanged.
		fsbScale.setProgress(AScale);		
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
	public interface onSizeChangeListener
	{
		public void onSizeChange(int AProgress);//传递进度
	}
	public interface onSizeDoneListener
	{
		public void onSizeDone();//单击完成
	}	
	public interface onCheckChangedListener
	{
		public void onCheckChanged(boolean AIsChecked);//传递是否被选中
	}
}
