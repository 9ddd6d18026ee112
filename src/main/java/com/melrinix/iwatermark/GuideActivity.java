package com.melrinix.iwatermark;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Shows one tip passed in by the caller. It records a "got it" flag under the preference key the
 * caller supplies.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	private TextView ftvText;
	private Button fbtnOK;
	private CheckBox fcbGotIt;
	private String fsTip = "", fsPrefTitle = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.guide);
		initializeResources();
	}

	private void initializeResources() {
		/*
		 * Obtain guide tip passed by caller
		 */
		fsTip = getIntent().getStringExtra("tip");
		fsPrefTitle = getIntent().getStringExtra("pref_title");

		/*
		 * Setup checkbox for got it
		 */
		fcbGotIt = (CheckBox) findViewById(R.id.guide_cbGotIt);
		// Starts unchecked every time, so the user has to opt out again each time the tip is
		// shown.
		fcbGotIt.setChecked(false);
		fcbGotIt.setText(Html.fromHtml(getString(R.string.guide_gotit)));

		/*
		 * Setup onclick listener for OK button
		 */
		fbtnOK = (Button) findViewById(R.id.guide_btnOk);
		fbtnOK.setOnClickListener(this);

		/*
		 * Setup text for this tip
		 */
		ftvText = (TextView) findViewById(R.id.guide_tvText);
		ftvText.setText(Html.fromHtml(fsTip));
	}

	@Override
	public void onClick(View v) {
	/*
	 * Handle button press
	 */
		// Save got it check state of checkbox
		if (fcbGotIt.isChecked()) {
			// The flag is written only when the box is checked. An unchecked OK never clears a
			// flag that was saved earlier. commit writes synchronously before finish.
			SharedPreferences sp = getSharedPreferences("PLUM", Context.MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();
			spe.putBoolean(fsPrefTitle, true);
			spe.commit();
		}
		// Finish this activity
		finish();
	}
}
