package com.melrinix.iwatermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app from its launcher intent under Robolectric, as a user
 * who granted the permissions, and writes a picture of the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Permissions are granted before the app starts, as for a user who allowed them.
		new MainScreenTest().grant();
		iWaterMarkActivity main = MainScreenTest.start();
		View root = main.getWindow().getDecorView();
		// Measured exactly at the window's own size, so the picture has the size set by the
		// qualifiers above.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		// PNG is lossless, so the quality of 100 has no effect on it.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
