package com.melrinix.iwatermark;

import static com.melrinix.iwatermark.MainScreenTest.idle;
import static com.melrinix.iwatermark.MainScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrinix.iwatermark.createtextengine.Font;
import com.melrinix.iwatermark.createtextengine.WMTextView;
import com.melrinix.iwatermark.utils.CommonsLib;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class TextWatermarkTest {

	private iWaterMarkActivity fMain;
	private ShadowActivity.IntentForResult fTextStart;

	private static void click(Activity AActivity, int AId) {
		AActivity.findViewById(AId).performClick();
		// Each click is followed by idle(300) so its effects are in place before the next step.
		idle(300);
	}

	// An edit button: Edit slides the row of them in, then the button opens its panel.
	private static void option(Activity AActivity, int AId) {
		click(AActivity, R.id.twm_btnEdit);
		click(AActivity, AId);
	}

	private static WMTextView watermark(Activity AActivity) {
		// The watermark must be the frame's first child; every lookup here relies on that.
		return (WMTextView) ((ViewGroup) AActivity.findViewById(R.id.twm_WMFrame)).getChildAt(0);
	}

	// The app from its launcher with a photo taken by the camera, then "Create Text Watermark"
	// with the text typed in the text panel, which opens by itself.
	private WaterMarkTextActivity openTextScreen(String AText) throws Exception {
		// A 400x300 camera photo, so the text button is enabled.
		fMain = MainScreenTest.startWithCameraPhoto(400, 300);
		assertTrue(fMain.findViewById(R.id.iwm_CreateTextWM).isEnabled());
		fMain.findViewById(R.id.iwm_CreateTextWM).performClick();
		// Kept so the text screen's result can be handed back to this main screen.
		fTextStart = started(fMain, WaterMarkTextActivity.class.getName());
		WaterMarkTextActivity text = Robolectric.buildActivity(WaterMarkTextActivity.class, fTextStart.intent).setup().get();
		idle(300);
		((EditText) text.findViewById(R.id.et_EdtText)).setText(AText);
		click(text, R.id.et_BtnOK);
		return text;
	}

	// Save as AName in the save dialog.
	private static void saveAs(Activity AActivity, String AName) {
		click(AActivity, R.id.twm_btnSave);
		// The save dialog must be the newest dialog shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.sa_edtFileName);
		name.setText(AName);
		dialog.findViewById(R.id.as_btnSave).performClick();
		idle(300);
	}

	// "Hello" in DejaVu Sans bold, size 40, opacity 200, blue, turned 30 degrees, saved as Hello.
	private WaterMarkTextActivity createHello() throws Exception {
		WaterMarkTextActivity text = openTextScreen("Hello");
		option(text, R.id.twm_btnFont);
		ListView fonts = (ListView) text.findViewById(R.id.et_lvFontList);
		// Item 0 must be DejaVuSans.ttf, which the stored font is checked against below.
		assertEquals("DejaVuSans.ttf", ((Font) fonts.getAdapter().getItem(0)).getName());
		shadowOf(fonts).performItemClick(0);
		((CheckBox) text.findViewById(R.id.et_cbBold)).performClick();
		click(text, R.id.et_btnFontOk);

		option(text, R.id.twm_btnSize);
		((SeekBar) text.findViewById(R.id.et_sbTextSize)).setProgress(40);
		click(text, R.id.et_btnSizeOK);

		option(text, R.id.twm_btnOpacity);
		((SeekBar) text.findViewById(R.id.et_sbOpacity)).setProgress(200);
		click(text, R.id.et_btnOpacityOK);

		// the colour picker: blue on its hue bar (a third of the way down), then OK; the
		// opacity set before it stays
		option(text, R.id.twm_btnColor);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View hue = picker.findViewById(R.id.ambilwarna_viewHue);
		// The picker must already be measured; at zero height the touch would land at the top of
		// the hue bar.
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() / 3f, 0));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(300);

		option(text, R.id.twm_btnAngle);
		((SeekBar) text.findViewById(R.id.et_sbAngle)).setProgress(180 + 30);
		click(text, R.id.et_btnAngleOK);

		saveAs(text, "Hello");
		return text;
	}

	private static Bitmap png(Activity AActivity, String AName) {
		// decodeFile returns null for a missing file, so a wrong name fails later with a
		// NullPointerException.
		return BitmapFactory.decodeFile(CommonsLib.getWMStorage(AActivity) + "/" + AName);
	}

	// Job 5: text, font, size, colour, opacity and angle, saved as a name: a PNG showing the text,
	// a text row with those values, and the saved alert on the main screen.
	@Test
	public void createTextWatermarkSavesPngAndRow() throws Exception {
		WaterMarkTextActivity text = createHello();

		assertTrue(text.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
		Intent result = shadowOf(text).getResultIntent();
		assertEquals("Hello", result.getStringExtra("filename"));
		assertEquals(1, result.getIntExtra(text.getString(R.string.ButtonSuccess), 0));

		// The text's pixels: many of them, the most opaque blue at the chosen opacity.
		Bitmap b = png(text, "Hello.png");
		// iStrongest starts at alpha 0, so the first inked pixel replaces it.
		int iStrongest = 0, iInked = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getPixel(x, y);
				if (Color.alpha(p) > 0) iInked++;
				if (Color.alpha(p) > Color.alpha(iStrongest)) iStrongest = p;
			}
		// More than 200 inked pixels shows the text was drawn, not an empty image.
		assertTrue(iInked > 200);
		// The most opaque pixel carries the chosen opacity, so choosing the colour after it did
		// not reset it.
		assertEquals(200, Color.alpha(iStrongest));
		// Ranges rather than exact values: blue near 255, red and green near 0.
		assertTrue(Color.blue(iStrongest) > 240 && Color.red(iStrongest) < 16 && Color.green(iStrongest) < 16);

		// The database and table names belong to the app; renaming either breaks these queries.
		SQLiteDatabase db = text.openOrCreateDatabase("iwatermark", 0, null);
		Cursor c = db.rawQuery("SELECT wtype, text_, size_, opacity_, angle_, color_, font_ FROM watermarks WHERE filename = ?",
				new String[]{"Hello.png"});
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		assertEquals("Hello", c.getString(1));
		assertEquals(40, c.getInt(2));
		assertEquals(200, c.getInt(3));
		// The raw slider value, 180 + 30.
		assertEquals(210, c.getInt(4));
		assertEquals(0xFF, Color.blue(c.getInt(5)));
		Font font = new Font().rawToFont(new JSONObject(c.getString(6)));
		assertEquals("DejaVuSans.ttf", font.getName());
		assertEquals(Font.FontIs.fiBold, font.getFontIs());
		db.close();

		// The main screen must show the saved alert once it gets this result.
		shadowOf(fMain).receiveResult(fTextStart.intent, shadowOf(text).getResultCode(), result);
		assertEquals(String.format(fMain.getString(R.string.savewatermarkmessage1), "Hello"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static String position(Activity AActivity) {
		SQLiteDatabase db = AActivity.openOrCreateDatabase("iwatermark", 0, null);
		Cursor c = db.rawQuery("SELECT position_x, position_y FROM watermarks WHERE filename = ?", new String[]{"Hello.png"});
		// The moveToFirst result is not checked; with no row, getInt throws.
		c.moveToFirst();
		String sPosition = c.getInt(0) + "," + c.getInt(1);
		db.close();
		return sPosition;
	}

	// Job 6: the list shows the saved text watermark (not a stray PNG); tapping it takes it as the
	// text; edit opens it as it was saved and saves it again unchanged; delete removes its file.
	@Test
	public void listEditAndDeleteTextWatermark() throws Exception {
		Bitmap saved = png(createHello(), "Hello.png");
		// An empty PNG with no row, which the list must leave out.
		new FileOutputStream(CommonsLib.getWMStorage(fMain) + "/Stray.png").close();

		// This replaces fMain and fTextStart with a fresh main screen.
		WaterMarkTextActivity text = openTextScreen("Other");
		click(text, R.id.twm_btnWaterMarks);
		ListView list = (ListView) text.findViewById(R.id.twm_lvWaterMarks);
		assertEquals(View.VISIBLE, text.findViewById(R.id.twm_ListViewContainer).getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hello", ((TextView) row.findViewById(R.id.photo_item_title)).getText().toString());
		shadowOf(list).performItemClick(0);
		// Tapping a row sets the file name, not the saved text.
		assertEquals("Hello.png", watermark(text).getText().toString());

		row.findViewById(R.id.photo_item_img_edit).performClick();
		ShadowActivity.IntentForResult editStart = started(text, WaterMarkEditTextActivity.class.getName());
		WaterMarkEditTextActivity edit = Robolectric.buildActivity(WaterMarkEditTextActivity.class, editStart.intent).setup().get();
		idle(300);
		assertEquals("Hello", ((EditText) edit.findViewById(R.id.et_EdtText)).getText().toString());
		click(edit, R.id.et_BtnOK);
		assertTrue(edit.findViewById(R.id.twm_btnWaterMarks).isEnabled());
		WMTextView wm = watermark(edit);
		String sSaved = position(edit);		// shown at its saved place, and kept there by the save
		ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) wm.getLayoutParams();
		// The margins must equal the saved position, so loading put the watermark where it was
		// saved.
		assertEquals(sSaved, at.leftMargin + "," + at.topMargin);
		assertEquals(40f, wm.getTextSize(), 0.01f);
		assertEquals(200, Color.alpha(wm.getCurrentTextColor()));
		// The font comes from its file, not the default bold face.
		assertNotEquals(Typeface.DEFAULT_BOLD, wm.getTypeface());
		// a strong pinch-in on size 10 keeps that size (see tapKeepsTheSizeAndPinchSetsIt) and the
		// loaded angle, which the unchanged PNG below shows
		option(edit, R.id.twm_btnSize);
		((SeekBar) edit.findViewById(R.id.et_sbTextSize)).setProgress(10);
		pinch(wm, 300, 20);
		option(edit, R.id.twm_btnSize);
		assertEquals("10", ((TextView) edit.findViewById(R.id.et_tvActualSize)).getText().toString());
		((SeekBar) edit.findViewById(R.id.et_sbTextSize)).setProgress(40);
		click(edit, R.id.et_btnSizeOK);
		saveAs(edit, "Hello");		// the dialog offers the name; the same name is saved
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// sameAs compares pixels, so any change in size, angle, colour, opacity or font makes it
		// differ.
		assertTrue(png(edit, "Hello.png").sameAs(saved));
		assertEquals(sSaved, position(edit));

		// The list reloads from this result before the delete.
		shadowOf(text).receiveResult(editStart.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// A fresh row after the reload.
		row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.photo_item_img_delete).performClick();
		// The positive button confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(300);
		assertFalse(new File(CommonsLib.getWMStorage(text) + "/Hello.png").exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	private static void copyFont(String AAsset, String AName) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Fonts/" + AAsset);
		OutputStream out = new FileOutputStream(CommonsLib.getFontStorage() + "/" + AName);
		byte[] buf = new byte[8192];
		// Copies until read returns -1 at end of stream.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		out.close();
	}

	// Job 12: a .ttf in the fonts folder joins the font list, and picking it sets the watermark's
	// font from that file; a family's _b file offers Bold whatever order the folder lists them in.
	@Test
	public void userFontJoinsTheFontList() throws Exception {
		CommonsLib.createFontsDirectory();
		copyFont("DejaVuSans_i.ttf", "MyFont.ttf");
		for (int i = 1; i <= 6; i++) {		// bold first, so that the folder may list it first
			copyFont("DejaVuSans_b.ttf", "Quill" + i + "_b.ttf");
			copyFont("DejaVuSans.ttf", "Quill" + i + ".ttf");
		}

		WaterMarkTextActivity text = openTextScreen("Hello");
		Typeface before = watermark(text).getTypeface();
		option(text, R.id.twm_btnFont);
		ListView fonts = (ListView) text.findViewById(R.id.et_lvFontList);
		// 8 rows: DejaVuSans, MyFont and Quill1 to Quill6; the _b files join their family instead
		// of adding rows.
		assertEquals(8, fonts.getAdapter().getCount());
		View row = fonts.getAdapter().getView(1, null, fonts);
		assertEquals("MyFont", ((TextView) row.findViewById(R.id.photo_item_title)).getText().toString());
		shadowOf(fonts).performItemClick(1);
		assertNotEquals(before, watermark(text).getTypeface());
		// MyFont has no _b file, so Bold cannot be chosen.
		assertFalse(text.findViewById(R.id.et_cbBold).isEnabled());
		for (int i = 2; i < 8; i++) {
			// Rows 2 to 7 are the Quill families, each with a _b file.
			shadowOf(fonts).performItemClick(i);
			assertTrue(text.findViewById(R.id.et_cbBold).isEnabled());
		}
		// a bold font with a shadow keeps its shadow when the panel opens again
		((CheckBox) text.findViewById(R.id.et_cbBold)).performClick();
		((CheckBox) text.findViewById(R.id.et_cbShadow)).performClick();
		click(text, R.id.et_btnFontOk);
		option(text, R.id.twm_btnFont);
		assertTrue(((CheckBox) text.findViewById(R.id.et_cbShadow)).isChecked());
	}

	// The size is set by the Size panel or by a pinch; lifting the finger after a plain tap or drag
	// must keep it (the Size panel shows the size in force when it opens).
	@Test
	public void tapKeepsTheSizeAndPinchSetsIt() throws Exception {
		WaterMarkTextActivity text = openTextScreen("Hello");
		option(text, R.id.twm_btnSize);
		((SeekBar) text.findViewById(R.id.et_sbTextSize)).setProgress(50);
		click(text, R.id.et_btnSizeOK);
		WMTextView wm = watermark(text);
		// A plain tap: down and up at the same point 10 ms apart.
		wm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wm.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		option(text, R.id.twm_btnSize);
		assertEquals("50", ((TextView) text.findViewById(R.id.et_tvActualSize)).getText().toString());

		// two fingers 100 apart spread to 150: 50 + (30 * 1.5 - 30) = 65
		pinch(wm, 100, 150);
		option(text, R.id.twm_btnSize);
		assertEquals("65", ((TextView) text.findViewById(R.id.et_tvActualSize)).getText().toString());

		// 300 apart closed to 20 on size 10: 10 + (30 * 20 / 300 - 30) < 1 is out of range, so
		// the size in force stays
		((SeekBar) text.findViewById(R.id.et_sbTextSize)).setProgress(10);
		pinch(wm, 300, 20);
		option(text, R.id.twm_btnSize);
		assertEquals("10", ((TextView) text.findViewById(R.id.et_tvActualSize)).getText().toString());
	}

	// Two fingers AFrom apart move to ATo apart, then lift.
	private static void pinch(View AView, float AFrom, float ATo) {
		AView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The pointer index 1 is shifted into the action, so this is the second finger going down.
		AView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), AFrom));
		AView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, ATo));
		AView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ATo));
		AView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static MotionEvent twoFingers(int AAction, float ASpread) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 at x 10, finger 1 at 10 + ASpread, so the two are ASpread apart.
			coords[i].x = 10 + i * ASpread;
			coords[i].y = 10;
		}
		// Two pointers at event time 5, with no meta state, buttons or flags, and precision 1.
		return MotionEvent.obtain(0, 5, AAction, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
