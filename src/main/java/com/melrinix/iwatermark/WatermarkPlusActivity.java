/*
 * Shows an upgrade and help screen with an embedded WebView and four buttons. Two buttons load a
 * page into the WebView and disable themselves while their page is shown. The other two open an
 * app listing through a VIEW intent built from a CommonsLib market URL plus an app id. The nested
 * WBClient keeps links containing "iwatermarkhelp" inside the view and hands all other links to an
 * outside handler. It slides a connecting label in while a page loads and out when it finishes,
 * and on a load error it shows an alert and blanks the view.
 */
package com.melrinix.iwatermark;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.melrinix.iwatermark.utils.CommonsLib;
import com.melrinix.iwatermark.utils.Utils;

public class WatermarkPlusActivity extends AppCompatActivity implements
		View.OnClickListener {

	// Variables
	private Button fbtnWatermarkPlus;
	private Button fbtnManual;
	private Button fbtnTry;
	private Button fbtnBuy;
	private WebView fwbContent;
	private TextView ftvConnecting;
	// Constants
	private final String PLUS_URL = "https://vendor.example/iwatermark-upgrade-for-android/";
	private final String PLUS_MANUAL_URL = "https://vendor.example/iwatermark-plus-help/";
	/**
	 * Despite the _URL suffix, these two constants hold app ids that openMarket appends to a
	 * market URL prefix.
	 */
	private final String PLUS_FREE_URL = "com.example.iwatermarkplusfree";
	private final String PLUS_PRO_URL = "com.example.iwatermarkplus";

	static {
		// A static initializer runs when the class loads, so vector drawables from resources are
		// enabled before setContentView inflates the layout.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iwatermark_plus);

		// Force portrait when the device is currently in landscape
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			// This only applies when the screen is landscape at creation, and the rest of onCreate
			// still runs in either case.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		initializeResources();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow closes this screen. The return value still comes from the superclass.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initializeResources() {
		// Set up the ActionBar title and tinted up arrow
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.iwmp_iwatermarkplus);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
		// SRC_ATOP keeps the arrow's shape and alpha but paints it in the message font color.
		upArrow.setColorFilter(getResources().getColor(R.color.upgrademessage_font_color), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);

		fbtnWatermarkPlus = (Button) findViewById(R.id.iwmp_btnWatermarkPlus);
		fbtnWatermarkPlus.setOnClickListener(this);

		fbtnManual = (Button) findViewById(R.id.iwmp_btnManual);
		fbtnManual.setOnClickListener(this);

		fbtnTry = (Button) findViewById(R.id.iwmp_btnTry);
		fbtnTry.setOnClickListener(this);

		fbtnBuy = (Button) findViewById(R.id.iwmp_btnBuy);
		fbtnBuy.setOnClickListener(this);

		fwbContent = (WebView) findViewById(R.id.iwmp_wvContent);
		fwbContent.getSettings().setJavaScriptEnabled(true);
		ftvConnecting = (TextView) findViewById(R.id.iwmp_tvConnecting);

		// Passing true also removes cached disk files, so each visit fetches the pages fresh.
		fwbContent.clearCache(true);
		fwbContent.getSettings().setSupportZoom(true);
		fwbContent.getSettings().setUseWideViewPort(true);
		// The client must be set before the first loadUrl so the loading label and error handling
		// apply to the initial page.
		fwbContent.setWebViewClient(new WBClient());
		// The label starts GONE because AnimateShow only slides it in from GONE.
		ftvConnecting.setVisibility(View.GONE);

		// Set initial state
		fwbContent.loadUrl(PLUS_URL);
		refreshButtonState(fbtnWatermarkPlus);
	}

	@Override
	public void onClick(View v) {
		// Only the four buttons register this listener, so the cast holds, and each branch matches
		// by reference.
		Button bCaller = (Button) v;

		if (bCaller == fbtnWatermarkPlus) {
			fwbContent.loadUrl(PLUS_URL);
			refreshButtonState(fbtnWatermarkPlus);
		} else if (bCaller == fbtnManual) {
			fwbContent.loadUrl(PLUS_MANUAL_URL);
			refreshButtonState(fbtnManual);
		} else if (bCaller == fbtnTry) {
			openMarket(PLUS_FREE_URL);
		} else if (bCaller == fbtnBuy) {
			openMarket(PLUS_PRO_URL);
		}

	}

	private void refreshButtonState(Button btnActive) {
		// Every button is enabled except the one passed in. For example,
		// refreshButtonState(fbtnManual) disables only Manual. Try and Buy are never passed, so
		// they stay enabled.
		fbtnWatermarkPlus.setEnabled(!fbtnWatermarkPlus.equals(btnActive));
		fbtnManual.setEnabled(!fbtnManual.equals(btnActive));
		fbtnTry.setEnabled(!fbtnTry.equals(btnActive));
		fbtnBuy.setEnabled(!fbtnBuy.equals(btnActive));
	}

	private void openMarket(String appId) {
		// The listing is first opened with the getMarketURL(false) prefix. If starting that intent
		// throws, for example because no app can handle it, the getMarketURL(true) prefix is tried
		// instead.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(CommonsLib.getMarketURL(false) + appId));
			startActivity(intent);
		} catch (Exception e) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(CommonsLib.getMarketURL(true) + appId));
			startActivity(myIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An alert raised by WBClient.onReceivedError can still be showing when the activity is
		// destroyed, so it is dismissed here.
		if (Utils.isAlertShowing()) {
			Utils.dismissAlert();
		}
	}

	private class WBClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String sToBeLoaded = "iwatermarkhelp";
			// This is a plain substring test, so "iwatermarkhelp" anywhere in the URL keeps the
			// link in the view, and returning false lets the WebView load it. Any other URL goes
			// to an outside VIEW intent, and returning true cancels its load here.
			if (!url.contains(sToBeLoaded)) {
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse(url));
				startActivity(viewIntent);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			AnimateShow();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			AnimateHide();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Utils.Alert(WatermarkPlusActivity.this, getString(R.string.helpmessage1), "", null);
			// The failed page is replaced with empty HTML, so the WebView's own error page is not
			// left on screen.
			view.loadData("<html></html>", "text/html", null);
		}

		private void AnimateHide() {
			// Page start and finish can fire more than once for a single navigation. The
			// visibility checks stop the slide animations from restarting.
			if (ftvConnecting.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(
						WatermarkPlusActivity.this, R.anim.slideout_left);
				ftvConnecting.startAnimation(anim);
				ftvConnecting.setVisibility(View.GONE);
			}
		}

		private void AnimateShow() {
			if (ftvConnecting.getVisibility() == View.GONE) {
				Animation anim = AnimationUtils.loadAnimation(
						WatermarkPlusActivity.this, R.anim.slidein_right);
				ftvConnecting.startAnimation(anim);
				ftvConnecting.setVisibility(View.VISIBLE);
			}
		}

	}

}
