package com.melrinix.iwatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.melrinix.iwatermark.utils.CommonsLib;
import com.melrinix.iwatermark.utils.DecodeFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Robolectric provides the Android classes, a real SQLite database and bitmap decoding without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonsLibTest {

	// The screens' save: insert-ignore then update by filename, written as they write it.
	private static void save(SQLiteDatabase ADb, String AFileName, String AType, String AOpacity) {
		ContentValues v = new ContentValues();
		v.put("filename", AFileName);
		v.put("wtype", AType);
		v.put("opacity_", AOpacity);
		// Ignores the insert when the filename already exists. Only a unique constraint on
		// filename turns this into one row per name.
		ADb.insertWithOnConflict("watermarks", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		// The key is taken out so the update writes only the other columns to the matching row.
		v.remove("filename");
		ADb.update("watermarks", v, "filename=?", new String[] { AFileName });
	}

	private static String names(SQLiteDatabase ADb, String ASql) {
		Cursor c = ADb.rawQuery(ASql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(c.getColumnIndex("filename"))).append('=').append(c.getString(c.getColumnIndex("opacity_"))).append(' ');
		c.close();
		return sb.toString().trim();
	}

	// The table (made again on each start) keeps one row per name across saves, and the screens'
	// "wtype = 0" / "wtype = 1" selections part graphic from text watermarks.
	@Test
	public void watermarksTableUpsertsByFilenameAndSelectsByType() {
		Application app = RuntimeEnvironment.getApplication();
		CommonsLib.initializeEverything(app);
		// Called twice: a second start must neither fail nor leave extra rows behind.
		CommonsLib.initializeEverything(app);
		SQLiteDatabase db = app.openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
		save(db, "logo.png", "0", "100");
		save(db, "logo.png", "0", "50");
		save(db, "hello.png", "1", "0.5");
		// logo.png was saved twice and keeps one row, with the later opacity 50.
		assertEquals("logo.png=50", names(db, "SELECT * FROM watermarks WHERE wtype = 0 ORDER BY date_modified_"));
		assertEquals("hello.png=0.5", names(db, "SELECT * FROM watermarks WHERE wtype = 1 ORDER BY date_modified_"));
		db.close();
	}

	// A JPEG stored sideways with EXIF orientation 6 comes out upright and mutable; the reduced
	// form shrinks it by the percentage; the inverse display matrix turns it back as stored.
	@Test
	public void rotatedImageIsUprightByExif() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		Paint p = new Paint();
		p.setColor(Color.RED);
		new Canvas(b).drawRect(0, 0, 20, 20, p);	// left half red
		File f = new File(app.getCacheDir(), "sideways.jpg");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		// Orientation 6 asks for a quarter turn clockwise on display, so the stored 40x20 is
		// expected upright as 20x40.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		Bitmap up = CommonsLib.getRotatedImage(app, f.getAbsolutePath());
		assertEquals(20, up.getWidth());
		assertEquals(40, up.getHeight());
		assertTrue(up.isMutable());
		// Turned a quarter clockwise: the stored left half is now on top.
		assertTrue(Color.red(up.getPixel(10, 5)) > 200 && Color.blue(up.getPixel(10, 5)) < 60);
		assertTrue(Color.blue(up.getPixel(10, 35)) > 200 && Color.red(up.getPixel(10, 35)) < 60);

		Bitmap half = CommonsLib.getRotatedImage(app, f.getAbsolutePath(), 50);
		// 50 percent of the upright 20x40 is 10x20.
		assertEquals(10, half.getWidth());
		assertEquals(20, half.getHeight());
		// DecodeFile (which reads no EXIF) fits the longer side even where no sampling applies.
		Bitmap fit = DecodeFile.decodeFile(f, 30);
		// The stored 40x20 scaled so its longer side is 30 gives 30x15.
		assertEquals(30, fit.getWidth());
		assertEquals(15, fit.getHeight());

		// With true, the matrix undoes the EXIF turn, giving back the stored 40x20 with red on the
		// left.
		Bitmap back = Bitmap.createBitmap(up, 0, 0, 20, 40, CommonsLib.getDisplayMatrix(f.getAbsolutePath(), true), true);
		assertEquals(40, back.getWidth());
		assertTrue(Color.red(back.getPixel(5, 10)) > 200);

		assertEquals(Bitmap.CompressFormat.PNG, CommonsLib.getCompressFormat(".png"));
		assertEquals(Bitmap.CompressFormat.JPEG, CommonsLib.getCompressFormat(".jpg"));
	}
}
