/*
 * Drives a scale panel made of a seek bar, a percentage label, a fit check box and an OK button,
 * and reports changes to optional listeners. GraphScaleEngineWork must run before setScale or any
 * user input, because it looks up the views and attaches the three internal handlers. The callback
 * listeners may be set in any order and may stay null. Checking fit disables the seek bar. While
 * the touch-owned flag is true, seek bar changes still update the label but skip onSizeChange.
 */
package com.melrinix.iwatermark.creategraphicengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrinix.iwatermark.R;

public class GraphScaleEngine {

	// Variables
	private View fvParent;
	private TextView ftvScale;
	private SeekBar fsbScale;
	private Button fbtnOk;
	private CheckBox fcbFit;
	/**
	 * The flag defaults to false, so size changes reach the listener until setTouchOwned(true) is
	 * called.
	 */
	private boolean fbTouchOwned = false;

	private onSizeChangeListener fOnSizeChangeListener;
	private onSizeDoneListener fOnSizeDoneListener;
	private onCheckChangedListener fOnCheckChangedListener;

	public void GraphScaleEngineWork(Context AContext, View AParent) {
		fvParent = AParent;

		RelativeLayout rl_ScaleLayout = (RelativeLayout) fvParent
				.findViewById(R.id.et_ScaleLayout);
		rl_ScaleLayout.setVisibility(View.VISIBLE);

		fbtnOk = (Button) AParent.findViewById(R.id.et_btnScaleOK);
		fbtnOk.setOnClickListener(FBtnClick);

		ftvScale = (TextView) AParent.findViewById(R.id.et_tvActuaScale);
		fsbScale = (SeekBar) AParent.findViewById(R.id.et_sbScale);
		fsbScale
				.setOnSeekBarChangeListener(GraphScaleEngine.this.FSeekBarChange);

		fcbFit = (CheckBox) AParent.findViewById(R.id.et_cbScaleFit);
		fcbFit.setOnCheckedChangeListener(FCheckChanged);

	}

	public void setOnSizeChangeListener(
			final onSizeChangeListener AOnSizeChangeListener) {
		fOnSizeChangeListener = AOnSizeChangeListener;
	}

	public void setOnSizeDoneListener(
			final onSizeDoneListener AOnSizeDoneListener) {
		fOnSizeDoneListener = AOnSizeDoneListener;
	}

	public void setOnCheckChangedListener(
			final onCheckChangedListener AOnCheckChangedListener) {
		fOnCheckChangedListener = AOnCheckChangedListener;
	}

	/**
	 * This handler is a field initializer, so it exists from construction and is attached only
	 * later, in GraphScaleEngineWork.
	 */
	private SeekBar.OnSeekBarChangeListener FSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The label follows every progress change regardless of the flag; for example,
			// progress 75 shows "75%".
			ftvScale.setText(Integer.toString(progress) + "%");
			// The listener is also called for changes made in code, such as through setScale,
			// unless the touch is owned.
			if (!fbTouchOwned) {
				if (fOnSizeChangeListener != null)
					fOnSizeChangeListener.onSizeChange(progress);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener FCheckChanged = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The listener is told first, and the seek bar's enabled state is switched afterwards.
			if (fOnCheckChangedListener != null)
				fOnCheckChangedListener.onCheckChanged(isChecked);

			// A disabled seek bar blocks dragging only; setScale can still move it from code.
			if (isChecked) {
				fsbScale.setEnabled(false);
			} else {
				fsbScale.setEnabled(true);
			}

		}
	};

	private View.OnClickListener FBtnClick = new View.OnClickListener() {

		public void onClick(View v) {
			Button caller = (Button) v;
			// Only fbtnOk is given this handler, and the check matches it by reference.
			if (caller == fbtnOk) {
				if (fOnSizeDoneListener != null)
					fOnSizeDoneListener.onSizeDone();
			}

		}
	};

	public void setScale(int AScale) {
		// The label is set directly because setProgress calls onProgressChanged only when the
		// value actually changes. For example, setScale(50) while already at 50 still refreshes
		// the label.
		ftvScale.setText(Integer.toString(AScale) + "%");
		// When the value changes, this triggers onProgressChanged and so onSizeChange, unless the
		// touch is owned.
		fsbScale.setProgress(AScale);
	}

	public void setTouchOwned(boolean AOwned) {
		// For example, after setTouchOwned(true), a call to setScale(80) updates the bar and the
		// label but notifies no size listener.
		fbTouchOwned = AOwned;
	}

	public static interface onSizeChangeListener {

		/**
		 * Called when size is changed.
		 */
		public void onSizeChange(int AProgressValue);
	}

	public static interface onSizeDoneListener {

		/**
		 * Called when sizing is confirmed.
		 */
		public void onSizeDone();
	}

	public static interface onCheckChangedListener {

		/**
		 * Called when the fit option is toggled.
		 */
		public void onCheckChanged(boolean AChecked);
	}

}
