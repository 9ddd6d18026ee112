/*
 * Robolectric tests that drive the graphic watermark screen through its buttons, sliders and save
 * dialog. Each test first calls startWithPhoto, then openGraphic, which opens the screen from the
 * main screen. The tests check the bitmap shown in the watermark frame, the PNG written to the
 * watermark folder and its row in the watermarks table. Results are passed back to the main screen
 * or the list screen by hand through receiveResult, with the recorded start intents.
 */
package com.melrinix.iwatermark;

import static com.melrinix.iwatermark.MainScreenTest.idle;
import static com.melrinix.iwatermark.MainScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melrinix.iwatermark.creategraphicengine.WMImageView;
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

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GraphicWatermarkTest {

	/**
	 * Set by startWithPhoto and openGraphic, in that order; fGraphStarted is kept so the graphic
	 * screen's result can be handed back to fMain.
	 */
	private Application fApp;
	private iWaterMarkActivity fMain;
	private ShadowActivity.IntentForResult fGraphStarted;
	private ActivityController<WaterMarkGraphActivity> fGraph;

	// A real image file: AColor with a centred square of AMark (when AMark != 0).
	private static File image(File AFile, int AWidth, int AHeight, int AColor, int AMark) throws Exception {
		// The parent folder may not exist yet, e.g. DCIM/Camera under external storage.
		AFile.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(AWidth, AHeight, Bitmap.Config.ARGB_8888);
		b.eraseColor(AColor);
		// A zero AMark fails the loop test at once, so no square is drawn. Otherwise the square
		// spans the middle half: 160x120 marks x 40..119 and y 30..89.
		for (int x = AWidth / 4; AMark != 0 && x < AWidth * 3 / 4; x++)
			for (int y = AHeight / 4; y < AHeight * 3 / 4; y++)
				b.setPixel(x, y, AMark);
		FileOutputStream out = new FileOutputStream(AFile);
		// The format follows the extension; JPEG at quality 95 shifts colours slightly, hence the
		// tolerance in assertColor.
		b.compress(AFile.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return AFile;
	}

	private static void assertColor(int AExpected, int AActual) {
		// Alpha must match exactly; each colour channel may differ by up to 12.
		assertEquals(Color.alpha(AExpected), Color.alpha(AActual));
		assertEquals(Color.red(AExpected), Color.red(AActual), 12);
		assertEquals(Color.green(AExpected), Color.green(AActual), 12);
		assertEquals(Color.blue(AExpected), Color.blue(AActual), 12);
	}

	// The app's start, permissions granted and a camera app installed; a photo taken on the main screen.
	private void startWithPhoto() throws Exception {
		fApp = RuntimeEnvironment.getApplication();
		// Registered so that a package-manager query for ACTION_IMAGE_CAPTURE finds a camera app.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(fApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		fMain = MainScreenTest.startWithCameraPhoto(640, 480);
	}

	// "Create Graphic Watermark"; the screen opens its edit bar after 200 ms.
	private WaterMarkGraphActivity openGraphic() {
		fMain.findViewById(R.id.iwm_CreateGraphWM).performClick();
		fGraphStarted = started(fMain, WaterMarkGraphActivity.class.getName());
		// The graphic screen is built from the very intent the main screen started, so it gets the
		// same extras.
		fGraph = Robolectric.buildActivity(WaterMarkGraphActivity.class, fGraphStarted.intent).setup();
		idle(300);
		return fGraph.get();
	}

	private static WMImageView watermark(Activity AActivity) {
		// The watermark view is taken to be the frame's first child.
		return (WMImageView) ((FrameLayout) AActivity.findViewById(R.id.pwm_WMFrame)).getChildAt(0);
	}

	private static Bitmap shown(Activity AActivity) {
		// The cast fails if the view holds anything other than a BitmapDrawable.
		return ((BitmapDrawable) watermark(AActivity).getDrawable()).getBitmap();
	}

	// Save -> the name -> the dialog's Save.
	private static void saveAs(Activity AActivity, String AName) {
		AActivity.findViewById(R.id.pwm_btnSave).performClick();
		idle(10);
		// The latest dialog is the save dialog that the Save click just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.sa_edtFileName)).setText(AName);
		dialog.findViewById(R.id.as_btnSave).performClick();
	}

	private static String decodeQR(Bitmap ABitmap) throws Exception {
		int[] pixels = new int[ABitmap.getWidth() * ABitmap.getHeight()];
		// Pixels are read row by row, with the row stride equal to the width.
		ABitmap.getPixels(pixels, 0, ABitmap.getWidth(), 0, 0, ABitmap.getWidth(), ABitmap.getHeight());
		// decode throws when no code is found, which fails the test.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(ABitmap.getWidth(), ABitmap.getHeight(), pixels)))).getText();
	}

	private String[] row(String AFileName) {
		// Same database name as CommonsLib.initializeEverything; mode 0 is MODE_PRIVATE.
		SQLiteDatabase db = fApp.openOrCreateDatabase("iwatermark", 0, null);
		Cursor c = db.rawQuery("SELECT wtype, scale_, opacity_, angle_, date_modified_ FROM watermarks WHERE filename=?", new String[] { AFileName });
		// Null when no row has that filename; values in order: wtype, scale_, opacity_, angle_,
		// date_modified_.
		String[] values = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) } : null;
		db.close();
		return values;
	}

	// Job 7: an image picked in the gallery becomes the watermark; scale, opacity and angle; saved
	// as a name; the main screen shows the saved alert.
	@Test
	public void galleryImageScaledFadedTurnedAndSaved() throws Exception {
		startWithPhoto();
		// A provider registered under the "media" authority answers the gallery's queries in this
		// test.
		TestMediaProvider media = Robolectric.buildContentProvider(TestMediaProvider.class).create("media").get();
		Uri picked = media.addImage(image(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/logo.jpg"),
				200, 100, 0xFF2E7D32, 0), "Camera", 0);
		WaterMarkGraphActivity graph = openGraphic();

		graph.findViewById(R.id.pwm_btnImage).performClick();
		ShadowActivity.IntentForResult pick = started(graph, Intent.ACTION_PICK);
		for (ShadowActivity.IntentForResult more; (more = shadowOf(graph).getNextStartedActivityForResult()) != null; )
			assertFalse(Intent.ACTION_PICK.equals(more.intent.getAction()));	// the gallery opens once
		// The pick result carries the image's content URI, as a gallery returns it.
		shadowOf(graph).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle(10);
		// Shown at its full 200-pixel width; (100, 50) is its centre.
		assertEquals(200, shown(graph).getWidth());
		assertColor(0xFF2E7D32, shown(graph).getPixel(100, 50));

		graph.findViewById(R.id.pwm_btnScale).performClick();
		assertTrue(graph.findViewById(R.id.et_sbScale).isShown());
		((SeekBar) graph.findViewById(R.id.et_sbScale)).setProgress(40);
		idle(10);
		graph.findViewById(R.id.pwm_btnOpacity).performClick();
		((SeekBar) graph.findViewById(R.id.et_sbOpacity)).setProgress(128);
		graph.findViewById(R.id.pwm_btnAngle).performClick();
		((SeekBar) graph.findViewById(R.id.et_sbAngle)).setProgress(270);	// 90 degrees
		idle(10);
		View wm = watermark(graph);		// a plain drag keeps the scale
		// A 10 by 5 move between down and up, with no second pointer.
		wm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		wm.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 30, 25, 0));
		wm.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 25, 0));
		idle(10);
		saveAs(graph, "logo");

		assertTrue(graph.isFinishing());
		// The name typed in the dialog plus ".png".
		Bitmap saved = BitmapFactory.decodeFile(CommonsLib.getWMStorage(fApp) + "/logo.png");
		// 40% of twice 200x100 is 160x80, padded to a square for turning: 179 + 2 * 19 = 198
		assertEquals(198, saved.getWidth());
		// At the centre, alpha 128 comes from opacity 128, within 3.
		assertEquals(128, Color.alpha(saved.getPixel(99, 99)), 3);
		// Turned, 160x80 becomes 80x160 about the centre: 70 below lies within the 80-pixel
		// half-height, 70 to the right lies beyond the 40-pixel half-width.
		assertEquals(128, Color.alpha(saved.getPixel(99, 99 + 70)), 3);	// turned: the long side is upright
		assertEquals(0, Color.alpha(saved.getPixel(99 + 70, 99)));
		String[] row = row("logo.png");
		// The row stores the slider values as text: type "0" for graphic, scale 40, opacity 128,
		// angle 270.
		assertEquals("0", row[0]);
		assertEquals("40", row[1]);
		assertEquals("128", row[2]);
		assertEquals("270", row[3]);

		// Handed back the way the system would return it, so the main screen shows its saved
		// alert.
		shadowOf(fMain).receiveResult(fGraphStarted.intent, shadowOf(graph).getResultCode(), shadowOf(graph).getResultIntent());
		assertEquals(String.format(fMain.getString(R.string.savewatermarkmessage1), "logo"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// Job 7: a camera photo becomes the watermark, its light parts cleared; the capture file is removed.
	// Also when the process dies while the camera is open: the screen comes back without the chosen photo.
	@Test
	public void cameraPhotoBecomesTheWatermark() throws Exception {
		startWithPhoto();
		WaterMarkGraphActivity graph = openGraphic();

		graph.findViewById(R.id.pwm_btnScan).performClick();
		// The screen names the capture file in EXTRA_OUTPUT; the test writes the photo there
		// itself, as a camera app would.
		ShadowActivity.IntentForResult shot = started(graph, MediaStore.ACTION_IMAGE_CAPTURE);
		File capture = image(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
				160, 120, Color.WHITE, Color.BLACK);
		// Null data: the photo is read from the named file, not from the result.
		shadowOf(graph).receiveResult(shot.intent, Activity.RESULT_OK, null);

		assertEquals(160, shown(graph).getWidth());
		// The white corner becomes transparent and the black centre stays black.
		assertEquals(0, Color.alpha(shown(graph).getPixel(10, 10)));
		assertColor(Color.BLACK, shown(graph).getPixel(80, 60));
		// The capture file is gone once the watermark is built.
		assertFalse(capture.exists());
		assertTrue(graph.findViewById(R.id.pwm_btnSave).isEnabled());

		idle(10);
		graph.findViewById(R.id.pwm_btnPosition).performClick();	// to the bottom-right corner, then saved
		graph.findViewById(R.id.et_btnHorRight).performClick();
		graph.findViewById(R.id.et_btnVerBottom).performClick();
		idle(10);
		// A laid-out view with positive left and top shows it moved away from the top-left corner.
		assertTrue(watermark(graph).getWidth() > 0 && watermark(graph).getHeight() > 0);
		assertTrue(watermark(graph).getLeft() > 0 && watermark(graph).getTop() > 0);
		saveAs(graph, "stamp");
		assertTrue(graph.isFinishing());
		// The ButtonSuccess extra, read with default 0, must be 1.
		assertEquals(1, shadowOf(graph).getResultIntent().getIntExtra(fApp.getString(R.string.ButtonSuccess), 0));

		graph = openGraphic();
		graph.findViewById(R.id.pwm_btnScan).performClick();
		shot = started(graph, MediaStore.ACTION_IMAGE_CAPTURE);
		SelectedImages.clear();
		// The screen is rebuilt while the camera is open, the file is written afterwards, and the
		// result goes to the new instance; width 100 shows it read the new file.
		graph = fGraph.recreate().get();
		image(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 100, 80, Color.WHITE, Color.BLACK);
		shadowOf(graph).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertEquals(100, shown(graph).getWidth());
	}

	// Job 7: a QR code made of text (any script) becomes the watermark and is saved; both decode to the text.
	// A blank name is refused and the dialog stays.
	@Test
	public void qrCodeFromTextSavedAndDecodable() throws Exception {
		startWithPhoto();
		WaterMarkGraphActivity graph = openGraphic();

		graph.findViewById(R.id.pwm_btnQRCode).performClick();
		((EditText) graph.findViewById(R.id.et_EdtQR)).setText("iWatermark QR 7 水印");
		graph.findViewById(R.id.et_btnQROK).performClick();
		idle(10);
		// The shown bitmap decodes back to the exact text.
		assertEquals("iWatermark QR 7 水印", decodeQR(shown(graph)));

		// A name of spaces only; the screen stays open, and the dialog is then dismissed so the
		// next save opens a fresh one.
		saveAs(graph, "   ");
		assertFalse(graph.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		saveAs(graph, "qr");
		assertTrue(graph.isFinishing());
		// The saved PNG still decodes to the text.
		assertEquals("iWatermark QR 7 水印", decodeQR(BitmapFactory.decodeFile(CommonsLib.getWMStorage(fApp) + "/qr.png")));
		// A QR watermark is stored as type "0", the graphic type.
		assertEquals("0", row("qr.png")[0]);
	}

	// The scale panel's Fit: the slider is locked and the turning square fills the photo's shorter side.
	@Test
	public void fitSizesTheWatermarkToThePhoto() throws Exception {
		startWithPhoto();
		WaterMarkGraphActivity graph = openGraphic();
		graph.findViewById(R.id.pwm_btnQRCode).performClick();
		((EditText) graph.findViewById(R.id.et_EdtQR)).setText("fit");
		graph.findViewById(R.id.et_btnQROK).performClick();
		idle(10);

		graph.findViewById(R.id.pwm_btnScale).performClick();
		((CheckBox) graph.findViewById(R.id.et_cbScaleFit)).setChecked(true);
		idle(10);
		assertFalse(graph.findViewById(R.id.et_sbScale).isEnabled());
		View photo = graph.findViewById(R.id.pwm_imgPhoto);
		// Fit is judged against the photo view's shorter side: with a side of 400, iSide * 9 / 10
		// is 360, so widths 361 to 400 pass.
		int iSide = Math.min(photo.getWidth(), photo.getHeight());
		assertTrue(watermark(graph).getWidth() <= iSide && watermark(graph).getWidth() > iSide * 9 / 10);
		// Fitted, the watermark sits at the frame's top-left corner.
		assertEquals(0, watermark(graph).getLeft());
		assertEquals(0, watermark(graph).getTop());
	}

	// Job 8: on a fresh start the 20 default watermarks are listed last, without an edit icon; the
	// list shows the graphic watermarks only, the user's with the edit icon; edit opens one and
	// saves it; delete removes its file.
	@Test
	public void listEditAndDelete() throws Exception {
		startWithPhoto();
		File folder = new File(CommonsLib.getWMStorage(fApp));
		SQLiteDatabase db = fApp.openOrCreateDatabase("iwatermark", 0, null);
		for (String name : new String[] { "wm00.png", "text.png" }) {
			// Modified a minute ahead, so these files are newer than the copied defaults.
			image(new File(folder, name), 60, 40, 0xFF1565C0, 0).setLastModified(System.currentTimeMillis() + 60000);
			ContentValues values = new ContentValues();
			values.put("filename", name);
			// wm00.png is graphic ("0") and text.png is text ("1").
			values.put("wtype", name.equals("wm00.png") ? "0" : "1");
			values.put("scale_", "50");
			values.put("angle_", "200");
			values.put("date_modified_", "2020-01-01 00:00:00");
			db.insert("watermarks", null, values);
		}
		ContentValues other = new ContentValues();		// another file's row without a type
		other.put("filename", "old.png");
		other.put("scale_", "80");
		other.put("date_modified_", "2021-01-01 00:00:00");
		db.insert("watermarks", null, other);
		db.close();
		WaterMarkGraphActivity graph = openGraphic();

		graph.findViewById(R.id.pwm_btnWaterMarks).performClick();
		idle(10);
		ListView list = (ListView) graph.findViewById(R.id.pwm_lvWaterMarks);
		// 21 is wm00.png plus the 20 defaults: text.png is a text watermark, and old.png has
		// neither a type nor a file.
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("wm00.png", list.getAdapter().getItem(0));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.photo_item_img_edit).getVisibility());
		for (int i = 1; i <= 20; i++) {
			// getView with a null convertView builds rows beyond those laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(View.INVISIBLE, row.findViewById(R.id.photo_item_img_edit).getVisibility());
			// Default titles are "Default" followed by two digits.
			assertTrue(((TextView) row.findViewById(R.id.photo_item_title)).getText().toString().matches("Default \\d\\d"));
		}

		list.getChildAt(0).findViewById(R.id.photo_item_img_edit).performClick();
		ShadowActivity.IntentForResult editStarted = started(graph, WaterMarkEditGraphActivity.class.getName());
		WaterMarkEditGraphActivity edit = Robolectric.buildActivity(WaterMarkEditGraphActivity.class, editStarted.intent).setup().get();
		idle(300);
		for (Intent more; (more = shadowOf(edit).getNextStartedActivity()) != null; )
			assertNull(more.getStringExtra("fileNotFound"));	// found: the create screen is not opened
		// 60 is the width of the file written for wm00.png above.
		assertEquals(60, shown(edit).getWidth());
		edit.findViewById(R.id.pwm_btnAngle).performClick();	// turned, the panel opened again: the turn stays
		((SeekBar) edit.findViewById(R.id.et_sbAngle)).setProgress(270);
		edit.findViewById(R.id.pwm_btnAngle).performClick();
		idle(10);
		edit.findViewById(R.id.pwm_btnSave).performClick();
		idle(10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog offers the current name without its extension.
		assertEquals("wm00", ((EditText) dialog.findViewById(R.id.sa_edtFileName)).getText().toString());
		dialog.findViewById(R.id.as_btnSave).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(1, shadowOf(edit).getResultIntent().getIntExtra(fApp.getString(R.string.ButtonSuccess), 0));
		// Saving replaces the date set in the row above; scale keeps its 50 and angle becomes 270.
		assertFalse("2020-01-01 00:00:00".equals(row("wm00.png")[4]));
		assertEquals("50", row("wm00.png")[1]);
		assertEquals("270", row("wm00.png")[3]);
		edit.findViewById(R.id.pwm_btnImage).performClick();
		// Choosing an image in the edit screen opens ACTION_PICK on the external images URI.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started(edit, Intent.ACTION_PICK).intent.getData());
		// The edit result goes back to the graphic screen so it can refresh its list.
		shadowOf(graph).receiveResult(editStarted.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle(10);

		list.getChildAt(0).findViewById(R.id.photo_item_img_delete).performClick();
		idle(10);
		// Confirming the delete dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertFalse(new File(folder, "wm00.png").exists());
		// One fewer than the 21 listed before, so wm00.png's entry is gone.
		assertEquals(20, list.getAdapter().getCount());
	}
}
