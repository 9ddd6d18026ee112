/*
 * One test walks the photo picker from end to end: three JPEGs are listed in a test media provider
 * under two folders, the picker is opened from the main screen, the Camera folder is opened, both
 * its photos are ticked, and Done sends them back so the main screen shows the first with its
 * size. Partway through, it drives the list adapter directly with one reused row view. This checks
 * that recycling restores the file-count label and that a thumbnail still loading for a row's
 * earlier item does not replace the one it shows now. The main-screen helpers come from
 * MainScreenTest.
 */
package com.melrinix.iwatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrinix.iwatermark.listadapters.PhotoListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoActivityTest {

	/**
	 * Tells which photo a thumbnail holds by its width: 120 for first.jpg and 90 for second.jpg.
	 */
	private static int thumbWidth(ImageView AImage) {
		return ((BitmapDrawable) AImage.getDrawable()).getBitmap().getWidth();
	}

	// Job 3: Select Photo -> a gallery folder -> tick two photos -> Done -> the first shows with its size.
	@Test
	public void selectTwoPhotosShowsTheFirstWithItsSize() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		TestMediaProvider media = Robolectric.buildContentProvider(TestMediaProvider.class).create("media").get();
		// The Download image is 50x50 and the two Camera images are 120x80 and 90x60, so every
		// bitmap can be told apart by width.
		media.addImage(MainScreenTest.jpeg(new File(Environment.getExternalStorageDirectory(), "Download/other.jpg"), 50, 50), "Download", 0);
		media.addImage(MainScreenTest.jpeg(new File(camera, "first.jpg"), 120, 80), "Camera", 0);
		media.addImage(MainScreenTest.jpeg(new File(camera, "second.jpg"), 90, 60), "Camera", 0);

		iWaterMarkActivity main = MainScreenTest.start();
		main.findViewById(R.id.iwm_btnSelectPhoto).performClick();
		ShadowActivity.IntentForResult started = null, next;
		int iPickers = 0;	// one tap, one picker
		// Drains every queued for-result intent and counts the pickers, so one tap that opened two
		// pickers would fail the check below.
		while ((next = shadowOf(main).getNextStartedActivityForResult()) != null)
			if (next.intent.getComponent() != null && SelectPhotoActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
				started = next;
				iPickers++;
			}
		assertEquals(1, iPickers);

		SelectPhotoActivity select = Robolectric.buildActivity(SelectPhotoActivity.class, started.intent).setup().get();
		ListView lv = (ListView) select.findViewById(R.id.sp_lvPhotos);
		// The top level lists folders; clicking position 1 opens Camera, and the same list then
		// holds its two photos.
		assertEquals(2, lv.getAdapter().getCount());	// folders: Download, Camera
		shadowOf(lv).performItemClick(1);
		assertEquals(2, lv.getAdapter().getCount());	// Camera's photos

		// A recycled row shows the item it is given: its count comes back when the checks go off,
		// and the thumbnail of the item it showed before, loading meanwhile, does not replace it.
		PhotoListAdapter pla = (PhotoListAdapter) lv.getAdapter();
		// A fresh row for item 0 in check mode hides the file count.
		View row = pla.getView(0, null, lv);
		assertEquals(View.GONE, row.findViewById(R.id.pi_tvFilecount).getVisibility());
		pla.setFbShowCheck(false);
		// With checks off, binding item 0 again into the same row makes the count visible once
		// more.
		assertEquals(View.VISIBLE, pla.getView(0, row, lv).findViewById(R.id.pi_tvFilecount).getVisibility());
		ImageView thumb = (ImageView) row.findViewById(R.id.pi_imgImage);
		// Pointing item 1's thumbnail path at its full file makes the loader decode second.jpg, 90
		// wide.
		pla.getItem(1).setFsThumbNailPath(pla.getItem(1).getFsLocalFilePath());
		pla.getView(1, row, lv);	// second.jpg (90x60) loaded into the memory cache
		// Polls up to 100 times, each 20 ms of real time plus 20 ms of looper time, until the row
		// shows the 90-wide bitmap.
		for (int i = 0; i < 100 && thumbWidth(thumb) != 90; i++) {
			Thread.sleep(20);
			MainScreenTest.idle(20);
		}
		// Item 0 is not cached, so its load runs in the background while item 1 is bound again
		// straight from the cache.
		pla.getView(0, row, lv);	// first.jpg (120x80), loaded in the background
		pla.getView(1, row, lv);	// second.jpg again, at once from the cache
		// About a second of waiting lets the first.jpg load finish; the row must still show width
		// 90, not 120.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			MainScreenTest.idle(20);
		}
		assertEquals(90, thumbWidth(thumb));
		// Back in check mode, ticking both photos and pressing Done finishes the picker with
		// RESULT_OK.
		pla.setFbShowCheck(true);
		shadowOf(lv).performItemClick(0);
		shadowOf(lv).performItemClick(1);
		select.findViewById(R.id.sp_btnDone).performClick();
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

		// Hands the picker's result back to the main screen under the request that started it.
		shadowOf(main).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iwm_PhotoContainer).getVisibility());
		// The first ticked photo, 120x80, is the one shown.
		assertEquals(String.format(main.getString(R.string.imagesizemessage), 120, 80),
				((TextView) main.findViewById(R.id.iwm_txtPhotoSize)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.iwm_imgPhotoImage)).getDrawable()).getBitmap());
		assertTrue(main.findViewById(R.id.iwm_iWaterMarkPhoto).isEnabled());
		assertTrue(main.findViewById(R.id.iwm_CreateTextWM).isEnabled());
		assertTrue(main.findViewById(R.id.iwm_CreateGraphWM).isEnabled());
	}
}
