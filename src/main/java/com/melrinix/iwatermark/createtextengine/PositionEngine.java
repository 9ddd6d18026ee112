/*
 * Drives a three-by-three position picker: PositionEngineWork shows the position layout and wires
 * six axis buttons plus an Ok button to one shared click handler. Each axis button writes 0, 1 or
 * 2 into one component of the shared Point, repaints the six axis buttons from that Point through
 * initButtons, and reports the same Point object to the change listener. The Ok button only
 * notifies the done listener. PositionEngineWork must run before setCoord or any click, since
 * initButtons reads the button fields it fills.
 */
package com.melrinix.iwatermark.createtextengine;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.melrinix.iwatermark.R;

public class PositionEngine 
{
	private View 		fvParent;

	private Button 		fbtnOk;

	private Button 		fbtnHorLeft;
	private Button 		fbtnHorCenter;
	private Button 		fbtnHorRight;
	private Button 		fbtnVerTop;
	private Button 		fbtnVerCenter;
	private Button 		fbtnVerBottom;

	/**
	 * Column in x and row in y, each 0, 1 or 2, starting at the top-left cell.
	 */
	private Point		fpCoord = new Point(0, 0);

	private onPositionChangeListener 	fOnPositionChangeListener;
	private onPositionDoneListener 		fOnPositionDoneListener;

	public interface onPositionChangeListener 
	{
		void onPositionChange(Point ACoord);
	}

	public interface onPositionDoneListener 
	{
		void onPositionDone();
	}

	/**
	 * One handler serves all seven buttons, telling them apart by reference equality against the
	 * stored fields.
	 */
	private View.OnClickListener 	FBtnClick = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			Button btnSrc = (Button) v;

			// Ok button
			if (btnSrc == fbtnOk) 
			{
				if (fOnPositionDoneListener != null) 					// Finish
				{
					fOnPositionDoneListener.onPositionDone();
				}
			}

			// Other buttons
			else 
			{
				if (btnSrc == fbtnHorLeft) 								// Hor left
				{
					fpCoord.x = 0;
				}
				else if (btnSrc == fbtnHorCenter) 						// Hor center
				{
					fpCoord.x = 1;
				}
				else if (btnSrc == fbtnHorRight) 						// Hor right
				{
					fpCoord.x = 2;
				}
				else if (btnSrc == fbtnVerTop) 							// Ver top
				{
					fpCoord.y = 0;
				}
				else if (btnSrc == fbtnVerCenter) 						// Ver center
				{
					fpCoord.y = 1;
				}
				else if (btnSrc == fbtnVerBottom) 						// Ver bottom
				{
					fpCoord.y = 2;
				}

				// Repainting comes before the notification, so the highlighted buttons already
				// match the Point the listener receives.
				initButtons();

				if (fOnPositionChangeListener != null) 					// Change
				{
					// Passes the live field, not a copy, so a listener that keeps the reference
					// sees later clicks change it.
					fOnPositionChangeListener.onPositionChange(fpCoord);
				}
			}
		}
	};

	public void PositionEngineWork(Context AContext, View AParent) 
	{
		fvParent = AParent;

		// Lookups go through the given parent, so the layout holding these ids must already be
		// inflated inside it.
		RelativeLayout rlPosition = (RelativeLayout) fvParent
				.findViewById(R.id.et_PositionLayout);
		rlPosition.setVisibility(View.VISIBLE);

		fbtnOk = (Button) AParent.findViewById(R.id.et_btnPositionOk);
		fbtnOk.setOnClickListener(FBtnClick);

		fbtnHorLeft = (Button) AParent.findViewById(R.id.et_btnHorLeft);
		fbtnHorLeft.setOnClickListener(FBtnClick);

		fbtnHorCenter = (Button) AParent.findViewById(R.id.et_btnHorCenter);
		fbtnHorCenter.setOnClickListener(FBtnClick);

		fbtnHorRight = (Button) AParent.findViewById(R.id.et_btnHorRight);
		fbtnHorRight.setOnClickListener(FBtnClick);

		fbtnVerTop = (Button) AParent.findViewById(R.id.et_btnVerTop);
		fbtnVerTop.setOnClickListener(FBtnClick);

		fbtnVerCenter = (Button) AParent.findViewById(R.id.et_btnVerCenter);
		fbtnVerCenter.setOnClickListener(FBtnClick);

		fbtnVerBottom = (Button) AParent.findViewById(R.id.et_btnVerBottom);
		fbtnVerBottom.setOnClickListener(FBtnClick);
	}

	public void setOnPositionChangeListener(
			onPositionChangeListener AOnPositionChangeListener) 
	{
		fOnPositionChangeListener = AOnPositionChangeListener;
	}

	public void setOnPositionDoneListener(
			onPositionDoneListener AOnPositionDoneListener) 
	{
		fOnPositionDoneListener = AOnPositionDoneListener;
	}

	public void setCoord(Point ACoord) 
	{
		// Keeps the caller's Point itself rather than copying it, so later button clicks modify
		// that same object; for example setCoord(p) followed by a Hor right click leaves p.x at 2.
		fpCoord = ACoord;

		initButtons();
	}

	private void initButtons() 											// Init buttons from the coord
	{
		// Exactly one button per axis gets its pressed drawable; a component outside 0 to 2 leaves
		// all three buttons of that axis unpressed, and a Point of (2, 0) highlights Hor right and
		// Ver top.
		fbtnHorLeft.setBackgroundResource(fpCoord.x == 0 ? R.drawable.left_round_blue_click : R.drawable.left_round_blue);
		fbtnHorCenter.setBackgroundResource(fpCoord.x == 1 ? R.drawable.rect_blue_click	: R.drawable.rect_blue);
		fbtnHorRight.setBackgroundResource(fpCoord.x == 2 ? R.drawable.right_round_blue_click : R.drawable.right_round_blue);
		// The vertical lines test with != and swap the two branches, which picks the same drawable
		// as an == test would.
		fbtnVerTop.setBackgroundResource(fpCoord.y != 0 ? R.drawable.left_round_blue : R.drawable.left_round_blue_click);
		fbtnVerCenter.setBackgroundResource(fpCoord.y != 1 ? R.drawable.rect_blue : R.drawable.rect_blue_click);
		fbtnVerBottom.setBackgroundResource(fpCoord.y != 2 ? R.drawable.right_round_blue : R.drawable.right_round_blue_click);
	}
}
