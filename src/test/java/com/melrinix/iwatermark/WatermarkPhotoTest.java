package com.melrinix.iwatermark;

import static com.melrinix.iwatermark.MainScreenTest.idle;
import static com.melrinix.iwatermark.MainScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.melrinix.iwatermark.objects.FileData;
import com.melrinix.iwatermark.objects.SelectedImages;
import com.melrinix.iwatermark.utils.CommonsLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WatermarkPhotoTest {

	/**
	 * Kept as a field so the tests can pause and resume the photo screen, as when the user leaves
	 * for a share target and comes back.
	 */
	private ActivityController<WaterMarkPhotoActivity> fController;

	// From the app's start: two JPEGs with EXIF selected (and AMore after them), a red 100x50
	// watermark saved (PNG and row as the watermark screens write them); "Watermark Photo" opens the
	// screen, whose list opens by itself, and the watermark is chosen in it.
	private WaterMarkPhotoActivity openWithWatermarkChosen(FileData... AMore) throws Exception {
		new MainScreenTest().grant();
		iWaterMarkActivity main = MainScreenTest.start();

		Bitmap wm = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		wm.eraseColor(Color.RED);
		File red = new File(CommonsLib.getWMStorage(main) + "/Red.png");
		FileOutputStream out = new FileOutputStream(red);
		wm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		red.setLastModified(System.currentTimeMillis() + 60000);	// newer than the 20 defaults
		SQLiteDatabase sdb = main.openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
		ContentValues cv = new ContentValues();
		cv.put("filename", "Red.png");
		cv.put("wtype", "0");
		cv.put("position_x", 0);
		cv.put("position_y", 0);
		// If the table already holds a conflicting row for Red.png, it is left as it is instead of
		// failing the setup.
		sdb.insertWithOnConflict("watermarks", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		sdb.close();

		main.findViewById(R.id.iwm_btnSelectPhoto).performClick();
		ShadowActivity.IntentForResult select = started(main, SelectPhotoActivity.class.getName());
		// SelectedImages is shared static state, so a selection left by an earlier test would
		// shift every index below.
		SelectedImages.clear();
		SelectedImages.addFile(photo("one.jpg", ExifInterface.ORIENTATION_NORMAL));
		SelectedImages.addFile(photo("two.jpg", ExifInterface.ORIENTATION_ROTATE_90));
		for (FileData fd : AMore)
			SelectedImages.addFile(fd);
		// Photo one is current, so Next photo must move the index to 1.
		SelectedImages.moveToFirst();
		// Delivers the picker's result to the main screen by hand, as if the user had confirmed
		// the selection.
		shadowOf(main).receiveResult(select.intent, android.app.Activity.RESULT_OK, null);

		main.findViewById(R.id.iwm_iWaterMarkPhoto).performClick();
		// Built from the intent the main screen actually started, so whatever extras it passes
		// reach the screen under test.
		fController = Robolectric.buildActivity(WaterMarkPhotoActivity.class, started(main, WaterMarkPhotoActivity.class.getName()).intent).setup();
		WaterMarkPhotoActivity wpa = fController.get();
		idle(300);
		assertEquals(View.VISIBLE, wpa.findViewById(R.id.wm_ListViewContainer).getVisibility());
		ListView lv = wpa.findViewById(R.id.wm_lvWaterMarks);
		// 20 default watermarks plus Red.png; Red.png is item 0 only because its file time is the
		// newest.
		assertEquals(21, lv.getAdapter().getCount());
		assertEquals("Red.png", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		idle(300);
		assertTrue(wpa.findViewById(R.id.wm_btnSave).isEnabled());
		return wpa;
	}

	// A blue JPEG with EXIF tags (big-endian, as ExifInterface writes them) in the camera folder
	// (not the photos folder the app saves to).
	private static FileData photo(String AName, int AOrientation) throws Exception {
		// The source is kept outside getSPStorage, so saved(name) finds only the app's output and
		// never the source photo.
		File f = MainScreenTest.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + AName), 640, 480);
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
		exif.setAttribute(ExifInterface.TAG_MODEL, "T1");
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(AOrientation));
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:00:00");
		exif.saveAttributes();
		FileData fd = new FileData();
		fd.setFsLocalFilePath(f.getAbsolutePath());
		fd.setFsName(AName);
		return fd;
	}

	// The save runs on a background thread (AsyncTask): let it and the UI thread run until ACondition.
	private static void waitFor(BooleanSupplier ACondition) throws Exception {
		// Gives up after 200 rounds of 50 ms sleep plus 50 ms idle, and the assertion below then
		// fails the test.
		for (int i = 0; i < 200 && !ACondition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertTrue(ACondition.getAsBoolean());
	}

	// The next dialog shown after APrevious, other than the progress spinner.
	private static AlertDialog dialogAfter(AlertDialog APrevious) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is also an AlertDialog, so without this check the save spinner
			// would count as the answer.
			return d != APrevious && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog save(WaterMarkPhotoActivity AWpa, int AItem) {
		AWpa.findViewById(R.id.wm_btnSave).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// List order in the save dialog: 0 Save to Library, 2 Facebook, 3 Twitter.
		shadowOf(d).clickOnItem(AItem);
		return d;
	}

	private static File saved(String AName) {
		return new File(CommonsLib.getSPStorage(), AName);
	}

	private static boolean isRed(int AColor) {
		// The margins allow for JPEG compression: a red pixel passes and a blue photo pixel does
		// not.
		return Color.red(AColor) > 200 && Color.blue(AColor) < 80;
	}

	// Job 9: the chosen watermark shows over the photo; Save to Library writes the watermarked photo
	// with the source's EXIF; the next photo is offered, shared to a registered app (saved, then
	// ACTION_SEND with that file); back from the app, "create new" opens the screen the radio says.
	@Test
	public void watermarkSaveNextShareAndCreateNew() throws Exception {
		WaterMarkPhotoActivity wpa = openWithWatermarkChosen();
		View frame = wpa.findViewById(R.id.wm_flPhotoContainer);
		Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(shot));
		// The watermark sits at position 0,0, so the top-left corner is red and the top-right
		// corner still shows the blue photo.
		assertTrue(isRed(shot.getPixel(10, 10)));
		assertFalse(isRed(shot.getPixel(frame.getWidth() - 10, 10)));

		AlertDialog done = dialogAfter(save(wpa, 0));	// Save to Library
		assertEquals(wpa.getString(R.string.exportmessage6), shadowOf(done).getTitle().toString());
		Bitmap one = BitmapFactory.decodeFile(saved("one.jpg").getPath());
		// The photo is saved at the source size, not at the size shown on screen.
		assertEquals(640, one.getWidth());
		assertTrue(isRed(one.getPixel(10, 10)));
		assertFalse(isRed(one.getPixel(600, 10)));
		assertEquals("TestCam", new ExifInterface(saved("one.jpg").getPath()).getAttribute(ExifInterface.TAG_MAKE));

		shadowOf(done).clickOnItem(0);	// Next photo
		assertEquals(1, SelectedImages.getCurrentIndex());
		idle(300);
		// Next photo only moves on and does not save the next one.
		assertFalse(saved("two.jpg").exists());

		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager spm = shadowOf(app.getPackageManager());
		ComponentName fb = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
		spm.addActivityIfNotPresent(fb);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		spm.addIntentFilterForActivity(fb, filter);
		while (shadowOf(wpa).getNextStartedActivity() != null);	// the main screen's (one queue for the app)
		save(wpa, 2);	// Facebook
		waitFor(() -> shadowOf(wpa).peekNextStartedActivity() != null);
		Intent send = shadowOf(wpa).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(fb, send.getComponent());
		assertEquals(Uri.parse("file://" + saved("two.jpg").getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The watermark is drawn on the upright picture, while the file keeps ROTATE_90 (checked
		// below), so only a reader that applies the tag sees it at the top left.
		assertTrue(isRed(CommonsLib.getRotatedImage(app, saved("two.jpg").getPath()).getPixel(10, 10)));	// upright
		ExifInterface exif = new ExifInterface(saved("two.jpg").getPath());
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertEquals("TestCam T1", exif.getAttribute(ExifInterface.TAG_MAKE) + " " + exif.getAttribute(ExifInterface.TAG_MODEL));

		// The screen's reaction to returning from the share target is driven by this resume.
		fController.pause().resume();	// back from Facebook
		AlertDialog sent = dialogAfter(done);
		assertEquals(wpa.getString(R.string.exportmessage8), shadowOf(sent).getMessage().toString());
		sent.cancel();

		wpa.findViewById(R.id.wm_CreateNewWaterMark).performClick();
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		create.findViewById(R.id.RB_Graphic).performClick();
		create.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertEquals(WaterMarkGraphActivity.class.getName(), shadowOf(wpa).getNextStartedActivity().getComponent().getClassName());
		assertTrue(wpa.isFinishing());
	}

	// Sharing to an app that is not installed still saves the photo and shows the "not installed"
	// alert; "Process the rest" then saves every remaining photo, the last one included, each as laid
	// out on the screen even when the screen is late to draw the next one.
	@Test
	public void notInstalledAlertAndProcessTheRestSavesEveryPhoto() throws Exception {
		WaterMarkPhotoActivity wpa = openWithWatermarkChosen(photo("three.jpg", ExifInterface.ORIENTATION_NORMAL));
		// No app is registered for Twitter, yet the photo is still saved before the alert.
		AlertDialog alert = dialogAfter(save(wpa, 3));	// Twitter, none installed
		assertEquals(wpa.getString(R.string.AlertMeTwitter), shadowOf(alert).getMessage().toString());
		assertTrue(saved("one.jpg").exists());
		alert.cancel();

		AlertDialog done = dialogAfter(save(wpa, 0));	// Save to Library
		shadowOf(done).clickOnItem(1);	// Process the rest
		idle(100);	// two (upright 480x640) laid out
		// Waits up to 4 s for photo two, so that photo three is the one saved while frames are
		// paused.
		for (int i = 0; i < 400 && !saved("two.jpg").exists(); i++)
			Thread.sleep(10);
		ShadowChoreographer.setPaused(true);	// the UI thread runs its messages but draws no frame for 2 s
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowChoreographer.setPaused(false);
		AlertDialog end = dialogAfter(done);
		assertEquals(wpa.getString(R.string.exportmessage6), shadowOf(end).getMessage().toString());
		assertTrue(isRed(CommonsLib.getRotatedImage(wpa, saved("two.jpg").getPath()).getPixel(10, 10)));
		// Photo three is 640x480 like photo one, so the 100x50 watermark is drawn at 200x100 and
		// covers row 80; at 100x50 it would end at row 49.
		assertTrue(isRed(BitmapFactory.decodeFile(saved("three.jpg").getPath()).getPixel(10, 80)));	// 200x100, as on one
		end.cancel();
	}

	// A photo that cannot be saved (deleted after it was chosen) fails the batch without stopping it:
	// the photos around it are saved, none skipped for looking away and back meanwhile, and the end
	// alert tells of the failure.
	@Test
	public void processTheRestGoesPastAPhotoThatCannotBeSaved() throws Exception {
		FileData gone = photo("gone.jpg", ExifInterface.ORIENTATION_NORMAL);
		WaterMarkPhotoActivity wpa = openWithWatermarkChosen(gone, photo("three.jpg", ExifInterface.ORIENTATION_NORMAL));
		// Deleted only after selection, so this photo fails at save time, not at pick time.
		assertTrue(new File(gone.getFsLocalFilePath()).delete());
		AlertDialog done = dialogAfter(save(wpa, 0));	// Save to Library
		shadowOf(done).clickOnItem(1);	// Process the rest
		// Pausing in the middle of the batch must not skip or repeat a photo.
		fController.pause().resume();	// looked away and back meanwhile
		AlertDialog end = dialogAfter(done);
		// This is the failure message, not the all-saved exportmessage6.
		assertEquals(wpa.getString(R.string.exportmessage7), shadowOf(end).getMessage().toString());
		assertTrue(saved("two.jpg").exists());
		assertTrue(saved("three.jpg").exists());
		end.cancel();
	}
}
