package com.brarevo.iwatermark.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

public class DecodeFile {
	/**
	 * Decodes f so its longer side is at most MAX_SIZE, keeping the aspect ratio. Returns null if
	 * reading or decoding fails.
	 */
	public static Bitmap decodeFile(File f, int MAX_SIZE) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int inSampleSize = 1;
			int newWidth;
			int newHeight;
			if (o.outWidth > MAX_SIZE || o.outHeight > MAX_SIZE) {
				if (o.outWidth > o.outHeight) {
					double percent = (double) o.outHeight / (double) o.outWidth;
					newWidth = MAX_SIZE;
					newHeight = (int) (MAX_SIZE * percent);
				} else {
					double percent = (double) o.outWidth / (double) o.outHeight;
					newHeight = MAX_SIZE;
					newWidth = (int) (MAX_SIZE * percent);
				}

				// Power of two nearest the shrink ratio. A 4000px side with MAX_SIZE 1000 gives
				// log2(4) = 2, so 4. createScaledBitmap then sets the exact size.
				inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			} else {
				newWidth = o.outWidth;
				newHeight = o.outHeight;
			}

			// Decode bitmap with inSampleSize set
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = inSampleSize;

			// A fresh stream is needed because the bounds pass has already read the first one.
			FileInputStream fis2 = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis2, null, o2);
			
			// The rounded sample size can leave the bitmap above MAX_SIZE (sample size 1 for an
			// image a little larger), so any image that was over it is resized exactly.
			if (o.outWidth > MAX_SIZE || o.outHeight > MAX_SIZE) {
				b = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
			}
			fis2.close();
		} catch (Exception e) {
		}
		return b;
	}
}
