/*
 * Runs the position panel, in which three horizontal and three vertical buttons choose one of nine
 * anchor cells held in fpCoord. Each click sets one axis, repaints all six buttons through
 * initButtons, and passes fpCoord to the change listener; OK calls the done listener instead.
 * setCoord repaints the buttons, so it must come after PositionEngineWork.
 */
package com.brarevo.iwatermark.createtextengine;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brarevo.iwatermark.R;

public class PositionEngine {
	private Button fbtnOk;
	private Button fbtnHorLeft;
	private Button fbtnHorCenter;
	private Button fbtnHorRight;
	private Button fbtnVerTop;
	private Button fbtnVerCenter;
	private Button fbtnVerBottom;
	
	private View fvParent;
	/**
	 * Starts at (0,0), top-left, but the buttons show no selection until setCoord or a click calls
	 * initButtons.
	 */
	private Point fpCoord = new Point(0,0);
	
	public void PositionEngineWork(Context AContext,View AParent){
		
		fvParent = AParent;
		
		RelativeLayout rlTextLayout = (RelativeLayout)fvParent.findViewById(R.id.et_PositionLayout);
		rlTextLayout.setVisibility(View.VISIBLE);
		
		fbtnOk = (Button)AParent.findViewById(R.id.et_btnPositionOk);
		fbtnOk.setOnClickListener(FBtnClick);
		
		fbtnHorLeft = (Button)AParent.findViewById(R.id.et_btnHorLeft);
		fbtnHorLeft.setOnClickListener(FBtnClick);
		
		fbtnHorCenter = (Button)AParent.findViewById(R.id.et_btnHorCenter);
		fbtnHorCenter.setOnClickListener(FBtnClick);
		
		fbtnHorRight = (Button)AParent.findViewById(R.id.et_btnHorRight);
		fbtnHorRight.setOnClickListener(FBtnClick);
		
		fbtnVerTop = (Button)AParent.findViewById(R.id.et_btnVerTop);
		fbtnVerTop.setOnClickListener(FBtnClick);
		
		fbtnVerCenter = (Button)AParent.findViewById(R.id.et_btnVerCenter);
		fbtnVerCenter.setOnClickListener(FBtnClick);
		
		fbtnVerBottom = (Button)AParent.findViewById(R.id.et_btnVerBottom);
		fbtnVerBottom.setOnClickListener(FBtnClick);
	}
	
    public interface onPositionChangeListener {
        public void onPositionChange(Point pPoint);
    }

    private onPositionChangeListener fOnPositionChangeListener;

    public void setOnPositionChangeListener(onPositionChangeListener AOnPositionChangeListener) {
    	fOnPositionChangeListener = AOnPositionChangeListener;
    }
    
    public interface onPositionDoneListener {
        public void onPositionDone();
    }

    private onPositionDoneListener fOnPositionDoneListener;

    public void setOnPositionDoneListener(onPositionDoneListener AOnPositionDoneListener) {

    	fOnPositionDoneListener = AOnPositionDoneListener;
    }
    
    /**
     * Keeps the caller's Point itself: later clicks change it in place, and the change listener
     * always gets this same instance.
     */
    public void setCoord(Point APoint){
    	fpCoord = APoint;
    	initButtons();
    }
    
    // x and y: 0 = left/top, 1 = center, 2 = right/bottom
    private void initButtons(){
    	// A value outside 0..2 leaves all three buttons of that axis unhighlighted.
    	if(fpCoord.x == 0){
			fbtnHorLeft.setBackgroundResource(R.drawable.left_round_blue_click);
		} else {
			fbtnHorLeft.setBackgroundResource(R.drawable.left_round_blue);
		}
		
    	if(fpCoord.x == 1){	
			fbtnHorCenter.setBackgroundResource(R.drawable.rect_blue_click);
		} else {
			fbtnHorCenter.setBackgroundResource(R.drawable.rect_blue);
		}
    	
    	if(fpCoord.x == 2){
			fbtnHorRight.setBackgroundResource(R.drawable.right_round_blue_click);
		} else {
			fbtnHorRight.setBackgroundResource(R.drawable.right_round_blue);
		}
    	
    	// The vertical buttons reuse the horizontal shapes, with top on the left-rounded drawable
    	// and bottom on the right-rounded one.
    	if(fpCoord.y == 0){
			fbtnVerTop.setBackgroundResource(R.drawable.left_round_blue_click);
		} else {
			fbtnVerTop.setBackgroundResource(R.drawable.left_round_blue);
		}
    	
    	if(fpCoord.y == 1){
			fbtnVerCenter.setBackgroundResource(R.drawable.rect_blue_click);
		} else {
			fbtnVerCenter.setBackgroundResource(R.drawable.rect_blue);
		}
    	
    	if(fpCoord.y ==2 ){
			fbtnVerBottom.setBackgroundResource(R.drawable.right_round_blue_click);
		} else {
			fbtnVerBottom.setBackgroundResource(R.drawable.right_round_blue);
		}
    }
    
    private View.OnClickListener FBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button caller = (Button) v;
           
            // OK only ends the step, while every other button changes exactly one axis of fpCoord
            // and leaves the other one as it was.
            if(caller == fbtnOk){
            	if(fOnPositionDoneListener != null){
                   fOnPositionDoneListener.onPositionDone();				
				}
            } else {           
            	if(caller == fbtnHorLeft){
            		fpCoord.x = 0;
            	} else if(caller == fbtnHorCenter){
            		fpCoord.x = 1;
            	} else if(caller == fbtnHorRight){
            		fpCoord.x = 2;
            	} else if(caller == fbtnVerTop){
            		fpCoord.y = 0;
            	} else if(caller == fbtnVerCenter){
            		fpCoord.y = 1;
            	} else if(caller == fbtnVerBottom){
            		fpCoord.y = 2;
            	}
            	
            	// Buttons are repainted before the listener runs, so the panel already shows the
            	// new cell when the caller reacts to it.
            	initButtons();
            	
            	if(fOnPositionChangeListener != null){
            		fOnPositionChangeListener.onPositionChange(fpCoord);
            	}
            }
        }
    };
}
