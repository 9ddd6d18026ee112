/*
 * Drives the main activity under Robolectric through its start, a shared image, the camera, the
 * About screen, the store buttons and the licence check, asserting on views, started intents,
 * dialogs and broadcasts. Static helpers start the activity from a launcher or a given intent,
 * write solid-colour JPEGs of a chosen size, find a started intent by action or class, and advance
 * the main looper; the other test classes reuse them. Started intents come off the activity's
 * shadow queue one per call, so each test must take them in order, such as discarding the guide
 * before reading the About intent.
 */
package com.melrinix.iwatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.melrinix.iwatermark.utils.CommonsLib;
import com.melrinix.iwatermark.utils.LicenseVerifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/** The main screen and what it starts: the start, a shared image, the camera, About, the licence path. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Set in grant() before each test; used for the preferences, the external files folder and the
	 * broadcast log.
	 */
	private Application app;

	@Before
	public void grant() {
		app = RuntimeEnvironment.getApplication();
		// Granted on the application's shadow before any activity is built, so permission checks
		// made during setup already see them.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET, Manifest.permission.CAMERA,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_NETWORK_STATE);
	}

	static iWaterMarkActivity start(Intent AIntent) {
		// setup() takes the activity through create, start and resume, so it comes back with its
		// views built and its launch-time work, such as starting the guide, already done.
		return Robolectric.buildActivity(iWaterMarkActivity.class, AIntent).setup().get();
	}

	static iWaterMarkActivity start() {
		// An explicit intent shaped like a launcher tap: MAIN with the LAUNCHER category.
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), iWaterMarkActivity.class));
	}

	/**
	 * Creates the parent folders, fills the whole bitmap with one opaque colour and writes it at
	 * quality 90; it returns the same file so the call can be passed straight to addImage.
	 */
	static File jpeg(File AFile, int AWidth, int AHeight) throws Exception {
		AFile.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(AWidth, AHeight, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(AFile);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return AFile;
	}

	// The app from its launcher, permissions granted, with a AWidth x AHeight photo taken by the camera.
	static iWaterMarkActivity startWithCameraPhoto(int AWidth, int AHeight) throws Exception {
		// A static method has no instance, so a throwaway one is made to run grant(); the
		// permissions land on the shared application, not on that instance.
		new MainScreenTest().grant();
		iWaterMarkActivity main = start();
		main.findViewById(R.id.iwm_btnTakePhoto).performClick();
		// The first for-result intent is taken to be the camera request, which the next line
		// asserts.
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the photo into the file the activity named in EXTRA_OUTPUT, standing in for the
		// camera, before the result arrives.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), AWidth, AHeight);
		// RESULT_OK with null data, so whatever the screen then shows must come from the path it
		// handed out.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		return main;
	}

	// The started intents are taken newest first: skip them until one has the action or the class AActionOrClass.
	static ShadowActivity.IntentForResult started(Activity AFrom, String AActionOrClass) {
		ShadowActivity.IntentForResult started;
		// Each pass removes one intent; a match is either the action or the component class name,
		// and if the queue runs dry started is null and the test ends with a NullPointerException.
		do {
			started = shadowOf(AFrom).getNextStartedActivityForResult();
		} while (!AActionOrClass.equals(started.intent.getAction())
				&& (started.intent.getComponent() == null || !AActionOrClass.equals(started.intent.getComponent().getClassName())));
		return started;
	}

	/**
	 * Advances the paused main looper's clock by AMillis, running every posted task that falls due
	 * in that span.
	 */
	static void idle(long AMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AMillis));
	}

	private static String text(iWaterMarkActivity AMain, int AId) {
		return ((TextView) AMain.findViewById(AId)).getText().toString();
	}

	/**
	 * True only when all three watermark buttons are enabled.
	 */
	private static boolean watermarkButtonsOn(iWaterMarkActivity AMain) {
		return AMain.findViewById(R.id.iwm_iWaterMarkPhoto).isEnabled() && AMain.findViewById(R.id.iwm_CreateTextWM).isEnabled()
				&& AMain.findViewById(R.id.iwm_CreateGraphWM).isEnabled();
	}

	// Job 1: the start shows the main screen, the folder guide, then (after "got it") the font guide.
	@Test
	public void startShowsMainScreenAndTheGuidesInTurn() {
		iWaterMarkActivity main = start();
		// With no photo loaded yet, the three watermark buttons start disabled.
		assertFalse(main.findViewById(R.id.iwm_iWaterMarkPhoto).isEnabled());
		assertFalse(main.findViewById(R.id.iwm_CreateTextWM).isEnabled());
		assertFalse(main.findViewById(R.id.iwm_CreateGraphWM).isEnabled());
		// The version label is compared as a literal, so it must change with the app's version.
		assertEquals("VER. 1.5.4", text(main, R.id.iwm_textview_Info));
		assertTrue(text(main, R.id.copyright_textView).contains("-" + Calendar.getInstance().get(Calendar.YEAR)));

		// The first thing the start launches is the guide, with its text in the "tip" extra.
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(main.getString(R.string.guide_folder_location), guide.getStringExtra("tip"));
		// Ticking "got it" and pressing OK finishes the guide; the next start then shows the font
		// guide, so the dismissal outlives this activity instance.
		GuideActivity g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		((android.widget.CheckBox) g.findViewById(R.id.guide_cbGotIt)).setChecked(true);
		g.findViewById(R.id.guide_btnOk).performClick();
		assertTrue(g.isFinishing());

		Intent next = shadowOf(start()).getNextStartedActivity();
		assertEquals(main.getString(R.string.guide_font), next.getStringExtra("tip"));
	}

	// The rating prompt shows on the opens whose stored count is 5 or 12, and on no other.
	@Test
	public void ratingPromptOnlyAtTheFifthAndTwelfthCount() {
		// Reads the same "PLUM" preferences the app uses; "accessed" holds the open count and is
		// read with default 1.
		SharedPreferences sp = app.getSharedPreferences("PLUM", 0);
		StringBuilder prompted = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			// The count is read before each start, so it is the value that start sees.
			int iCount = sp.getInt("accessed", 1);
			// The latest dialog is kept across starts, so a prompt counts only when a different,
			// showing dialog appears after the start.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			start();
			AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
			if (after != null && after != before && after.isShowing())
				prompted.append(iCount).append(' ');
		}
		// Counts 1 to 12 are read across the twelve starts; only 5 and 12 prompt, and 13 remains
		// afterwards, so each start adds one.
		assertEquals("5 12 ", prompted.toString());
		assertEquals(13, sp.getInt("accessed", 1));
	}

	// Job 2: opened with a shared image, the photo shows with its size.
	@Test
	public void sharedImageShowsWithItsSize() throws Exception {
		// Registered under the "media" authority so the activity's media queries reach this
		// provider.
		TestMediaProvider media = Robolectric.buildContentProvider(TestMediaProvider.class).create("media").get();
		Uri uri = media.addImage(jpeg(new File(app.getExternalFilesDir(null), "shared.jpg"), 64, 48), "Download", 0);
		iWaterMarkActivity main = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
				.setClass(app, iWaterMarkActivity.class));
		// The size message takes width then height, here 64 and 48.
		assertEquals(String.format(main.getString(R.string.imagesizemessage), 64, 48), text(main, R.id.iwm_txtPhotoSize));
		assertTrue(watermarkButtonsOn(main));
	}

	// Job 4: Take Photo asks the camera for a file in the photos folder, then shows it and has it scanned.
	@Test
	public void takePhotoShowsTheCameraPhoto() throws Exception {
		iWaterMarkActivity main = start();
		main.findViewById(R.id.iwm_btnTakePhoto).performClick();
		// started() skips the guide and any other intents ahead of the camera request.
		ShadowActivity.IntentForResult camera = started(main, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(out.getPath());
		// The camera is asked to write into the folder CommonsLib.getSPStorage() names.
		assertEquals(new File(CommonsLib.getSPStorage()), photo.getParentFile());
		jpeg(photo, 80, 60);
		shadowOf(main).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
		assertEquals(String.format(main.getString(R.string.imagesizemessage), 80, 60), text(main, R.id.iwm_txtPhotoSize));
		assertTrue(watermarkButtonsOn(main));
		// The newest broadcast must be a media scanner request; only its action is checked.
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
	}

	// Job 10: About with its pages and links; Get Full Version and iWatermark+ open the store.
	@Test
	public void aboutPagesLinksAndStoreButtons() {
		iWaterMarkActivity main = start();
		// Taking the guide off the queue first leaves the About intent next.
		shadowOf(main).getNextStartedActivity(); // the guide
		main.findViewById(R.id.iwm_btnAbout).performClick();
		Intent about = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		ViewFlipper pager = a.findViewById(R.id.about_vfPager);
		// The info item flips the pager to page 1 and sets its title; help flips back to page 0.
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_info));
		assertEquals(1, pager.getDisplayedChild());
		assertEquals(a.getString(R.string.about_aau_ys_vbusegmenttitles_2), a.getSupportActionBar().getTitle());
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_help));
		assertEquals(0, pager.getDisplayedChild());

		WebView help = a.findViewById(R.id.about_wvHelp);
		// Returning true means the page does not load the link itself; the link is sent out as an
		// ACTION_VIEW intent instead.
		assertTrue(shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "https://vendor.example/contact"));
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://vendor.example/contact", browser.getDataString());

		main.findViewById(R.id.iwm_btnFullVersion).performClick();
		// Each store URL is getMarketURL's prefix plus a package name; the plus button passes true
		// and a different package.
		assertEquals(CommonsLib.getMarketURL(false) + "com.melrinix.iwatermark", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.iwm_btnPlus).performClick();
		assertEquals(CommonsLib.getMarketURL(true) + "com.melrinix.iwatermarkplusfree", shadowOf(main).getNextStartedActivity().getDataString());
	}

	// Job 11: the paid flavors' licence check, run as their code runs it, ends refused; the plus screen opens the store.
	@Test
	public void licenceCheckIsRefusedAndPlusScreenOpensTheStore() throws Exception {
		iWaterMarkActivity main = start();
		LicenseVerifier verifier = new LicenseVerifier(main);
		assertFalse(verifier.isVerified());
		// The callback is a nested, non-public class, built by reflection with the activity as its
		// outer instance.
		java.lang.reflect.Constructor<?> c = Class.forName(iWaterMarkActivity.class.getName() + "$MyLicenseCheckerCallback")
				.getDeclaredConstructor(iWaterMarkActivity.class);
		c.setAccessible(true);
		// The spinner is put up first, as the paid code does before a check.
		com.melrinix.iwatermark.utils.Dialog.ShowProgressSpinner(main, "", "Checking License....");
		verifier.checkLicense((LicenseCheckerCallback) c.newInstance(main));
		// The refusal dialog is read right after checkLicense returns, and the verifier still
		// reports not verified.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(refused);
		assertEquals(main.getString(R.string.unlicensed_dialog_title), shadowOf(refused).getTitle().toString());
		assertFalse(verifier.isVerified());

		// Built with no intent; its buy button alone must send a view intent.
		WatermarkPlusActivity plus = Robolectric.buildActivity(WatermarkPlusActivity.class).setup().get();
		plus.findViewById(R.id.iwmp_btnBuy).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(plus).getNextStartedActivity().getAction());
	}
}
