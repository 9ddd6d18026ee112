/*
 * Builds an about screen holding two pages in a ViewFlipper: child 0 is shown under the help menu
 * item and contains the WebView, and child 1 is shown under the info item and holds version text,
 * link texts and acknowledgements. Menu selections set a slide direction, switch the displayed
 * child, store its index in fiCurrentChild and retitle the action bar. The inner WebViewClient
 * keeps URLs containing the help marker inside the WebView and hands every other clicked URL to an
 * external ACTION_VIEW intent. While a page loads, it slides a connecting label in and out, and on
 * a load error it shows an alert and blanks the page. onDestroy closes any alert still open from
 * Utils.
 */
package com.melrinix.iwatermark;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.melrinix.iwatermark.utils.CommonsLib;
import com.melrinix.iwatermark.utils.Utils;

public class AboutActivity extends AppCompatActivity {
	static {
		// Runs once when the class loads, before onCreate inflates any layout, so vector drawables
		// referenced from resources can be used on older platform versions.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private ViewFlipper fvfPager;
	/**
	 * Index of the child the flipper shows, kept in step with each setDisplayedChild call so the
	 * menu handlers can skip re-selecting the page already on screen.
	 */
	private int fiCurrentChild = 0;
	private WebView fwbHelp;
	private TextView ftvConnecting, ftvVersion, ftvRate, ftvBugReport, ftvVisitSite, ftvProg, ftvDesign;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Portrait is requested only when the activity starts in landscape; if it starts in
		// portrait, the requested orientation is left unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		initializeResources();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_about, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Check for network connection
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Tests only that some active network exists (getActiveNetworkInfo is null when there is
		// none), not that it can reach the internet.
		return (cm.getActiveNetworkInfo() != null);
	}

	/**
	 * 权限检查
	 */
	private boolean CheckReadAndWritePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Log.v("ContentValues", getString(R.string.Permission));
				return true;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	private boolean isWriteStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Log.v("ContentValues", getString(R.string.Permission));
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private boolean isCameraGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				Log.v("ContentValues", getString(R.string.Permission));
				return true;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	private boolean isNetworkAvailable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
				Log.v("ContentValues", getString(R.string.Permission));
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/*
	 * Options Menu Item Handler
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				// Breaks rather than returning, so after finish() the item still reaches the
				// superclass handler.
				break;
			case R.id.action_help:
				// Example: on the info page (index 1), choosing help sets the right-slide pair
				// (direction 2) before switching to child 0, so the new animations apply to this
				// switch; choosing help again while index is 0 does nothing.
				if (fiCurrentChild != 0) {
					flipperAnimate(2);
					fvfPager.setDisplayedChild(0);
					fiCurrentChild = 0;
					getSupportActionBar().setTitle(R.string.about_aau_ys_vbusegmenttitles_1);
				}
				return true;
			case R.id.action_info:
				if (fiCurrentChild != 1) {
					flipperAnimate(1);
					fvfPager.setDisplayedChild(1);
					fiCurrentChild = 1;
					getSupportActionBar().setTitle(R.string.about_aau_ys_vbusegmenttitles_2);
				}
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	private void initializeResources() {
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.about_aau_ys_vbusegmenttitles_1);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		// The back arrow is tinted with SRC_ATOP, so its shape is kept and its opaque pixels take
		// the resource colour.
		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
		upArrow.setColorFilter(getResources().getColor(R.color.upgrademessage_font_color), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		String sHTML;

		/*
		 * Setup view flipper
		 */
		fvfPager = (ViewFlipper) findViewById(R.id.about_vfPager);

		/*
		 * Setup webview for help content
		 */
		fwbHelp = (WebView) findViewById(R.id.about_wvHelp);

		/*
		 * Setup the view displayed while connecting
		 */
		ftvConnecting = (TextView) findViewById(R.id.about_tvConnecting);

		// Display version info
		ftvVersion = (TextView) findViewById(R.id.about_tvVersion);
		try {
			// Produces text such as the app name followed by " v1.5.4"; if the package lookup
			// throws, the view keeps its layout text.
			ftvVersion.setText(getString(R.string.app_name) + " v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
		}


		// Display rate text
		sHTML = getString(R.string.about_7a5_xs_s1dtext) + "<a href=\"" + CommonsLib.getMarketURL(true) + getPackageName() + "\">&nbsp;" + getString(R.string.about_2af_f7_6xhtext) + "</a>";
		ftvRate = (TextView) findViewById(R.id.about_tvRate);
		ftvRate.setText(Html.fromHtml(sHTML));
		// Without LinkMovementMethod, the anchor produced by Html.fromHtml would be displayed but
		// would not respond to taps.
		ftvRate.setMovementMethod(LinkMovementMethod.getInstance());

		// Display bug report text
		sHTML = getString(R.string.about_cfi_7h_2kntext) + "<a href=\"http://www.vendor.example/about/contact/tech-support\"> " + getString(R.string.about_m56_ll_bb8text) + "</a>";
		ftvBugReport = (TextView) findViewById(R.id.about_tvBugReport);
		ftvBugReport.setText(Html.fromHtml(sHTML));
		ftvBugReport.setMovementMethod(LinkMovementMethod.getInstance());

		// Display link to the website
		sHTML = "<a href=\"http://vendor.example/\">" + getString(R.string.about_lsy_yl_rstnormaltitle) + "</a>";
		ftvVisitSite = (TextView) findViewById(R.id.about_tvVisitSite);
		ftvVisitSite.setText(Html.fromHtml(sHTML));
		ftvVisitSite.setMovementMethod(LinkMovementMethod.getInstance());

		// Display program acknowledgements
		sHTML = getString(R.string.about_avd_1o_jq1text);
		ftvProg = (TextView) findViewById(R.id.about_tvProg);
		ftvProg.setText(Html.fromHtml(sHTML));

		// Display design acknowledgements
		sHTML = getString(R.string.about_x7z_nl_ckbtext);
		ftvDesign = (TextView) findViewById(R.id.about_tvDesign);
		ftvDesign.setText(Html.fromHtml(sHTML));

		// Passing true also removes cached files on disk, so the help page is fetched again each
		// time the screen is built.
		fwbHelp.clearCache(true);
		fwbHelp.getSettings().setSupportZoom(true);
		fwbHelp.getSettings().setUseWideViewPort(true);
		fwbHelp.setWebViewClient(new WBClient());
		// Starting hidden means the first onPageStarted finds the label GONE, so AnimateShow
		// slides it in.
		ftvConnecting.setVisibility(View.GONE);
		// Loaded after the client is attached, so link clicks inside the help page go through
		// WBClient.
		fwbHelp.loadUrl("https://vendor.example/iwatermark-help/");

	}

	/*
	 * Animate and transit between main views
	 */
	private void flipperAnimate(int iDirection) {
		// Direction 0 clears the animation, 1 slides to the left and 2 slides to the right; any
		// other value leaves the flipper's current animations in place.
		switch (iDirection) {

			case 0:
				fvfPager.clearAnimation();
				break;

			case 1:
				fvfPager.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slidein_left));
				fvfPager.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slideout_left));
				break;

			case 2:
				fvfPager.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slidein_right));
				fvfPager.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slideout_right));
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismiss alert if it is still showing
		if (Utils.isAlertShowing())
			Utils.dismissAlert();
	}

	private class WBClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself, and returning true means it
			// was already handled. For example, a URL containing this marker stays in the help
			// view, while any other URL is opened by an external ACTION_VIEW activity.
			String sToBeLoaded = "iwatermarkhelp";
			boolean blnHandled = false;
			// Open pages other than the help page externally
			if (!url.contains(sToBeLoaded)) {
				Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				startActivity(viewIntent);
				blnHandled = true;
			}
			return blnHandled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shows the label before the superclass callback runs; AnimateShow checks visibility
			// first, so repeated start callbacks do not restart the animation.
			AnimateShow();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			AnimateHide();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// After the alert, the WebView is replaced with an empty document so the WebView's own
			// error page is not left on screen.
			Utils.Alert(AboutActivity.this, getString(R.string.helpmessage1), "", null);
			view.loadData("<html></html>", "text/html", null);
		}

		// Animate connecting text
		private void AnimateHide() {
			// The VISIBLE check makes hiding happen once per show, so extra finish callbacks do
			// not replay the slide-out.
			if (ftvConnecting.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(AboutActivity.this, R.anim.slideout_left);
				ftvConnecting.startAnimation(anim);
				ftvConnecting.setVisibility(View.GONE);
			}
		}

		// Animate connecting text
		private void AnimateShow() {
			// Paired with AnimateHide: each state change plays its animation only when visibility
			// actually flips between GONE and VISIBLE.
			if (ftvConnecting.getVisibility() == View.GONE) {
				Animation anim = AnimationUtils.loadAnimation(AboutActivity.this, R.anim.slidein_right);
				ftvConnecting.startAnimation(anim);
				ftvConnecting.setVisibility(View.VISIBLE);
			}
		}
	}
}
