package com.melrinix.iwatermark.utils;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers shared by the screens: the app's folders and database, photo decoding turned
 * upright by EXIF, saving and the store address.
 */
public class CommonsLib {

	// Folder names under external storage, as the folder guide (guide_folder_location, guide_font)
	// tells the user. They are siblings: the watermark screens list every entry of the watermark
	// folder as a watermark.
	private static final String WM_FOLDER = "iWatermark/Watermarks";
	private static final String SP_FOLDER = "iWatermark/Photos";
	private static final String FONT_FOLDER = "iWatermark/Fonts";

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * The watermark folder (PNG files) with no trailing '/': callers append "/" + name.
	 */
	public static String getWMStorage(Context AContext)
	{
		return new File(Environment.getExternalStorageDirectory(), WM_FOLDER).getAbsolutePath();
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * The photos folder: the camera writes there and watermarked photos are saved there.
	 */
	public static String getSPStorage()
	{
		return new File(Environment.getExternalStorageDirectory(), SP_FOLDER).getAbsolutePath();
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * The user's own .ttf fonts.
	 */
	public static String getFontStorage()
	{
		return new File(Environment.getExternalStorageDirectory(), FONT_FOLDER).getAbsolutePath();
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * Creates the watermark folder and the photos folder inside it, so the camera and the save
	 * have somewhere to write.
	 */
	public static void createWatermarkDirectory()
	{
		new File(getWMStorage(null)).mkdirs();
		// mkdirs also creates the common iWatermark parent. It returns false rather than throwing
		// when the folder is already there or cannot be made.
		new File(getSPStorage()).mkdirs();
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public static void createFontsDirectory()
	{
		new File(getFontStorage()).mkdirs();
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * Start-up work: creates the watermarks table the watermark screens insert into, update and
	 * select from. filename is unique because their save is an insert-ignore followed by an update
	 * by filename; wtype is INTEGER so that "wtype = 0" / "wtype = 1" match the "0" / "1" they
	 * store. The other columns have no declared type, so each value comes back as it was stored.
	 * On the first start (no rows yet; rows are never deleted) the default graphic watermarks
	 * shipped in the assets' Watermarks folder are copied into the watermark folder, each with a
	 * graphic row: as the oldest files they are listed last, where the graphic list keeps its 20
	 * defaults without an edit button.
	 */
	public static void initializeEverything(Context AContext)
	{
		// The database is opened on each call and closed in finally; the file lives in the app's
		// private database directory.
		SQLiteDatabase sdb = AContext.openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
		try
		{
			// IF NOT EXISTS makes repeat starts a no-op. It also means a changed column list never
			// reaches a table that already exists.
			sdb.execSQL("CREATE TABLE IF NOT EXISTS watermarks (filename TEXT UNIQUE, wtype INTEGER, "
					+ "date_modified_, text_, font_, size_, color_, opacity_, angle_, scale_, coordx, coordy, "
					+ "position_x, position_y, reference_width, reference_height, wm_width, wm_height)");
			// Any row at all skips the copy, including rows left by a copy that stopped partway on
			// an earlier start.
			if (DatabaseUtils.queryNumEntries(sdb, "watermarks") == 0)
				for (String sName : AContext.getAssets().list("Watermarks"))
				{
					// The file is copied before its row is inserted, so an IOException here leaves
					// no row for this file.
					copyStream(AContext.getAssets().open("Watermarks/" + sName), new File(getWMStorage(AContext), sName));
					// Bound arguments keep quotes in a name from breaking the SQL. 0 marks a
					// graphic watermark.
					sdb.execSQL("INSERT OR IGNORE INTO watermarks (filename, wtype) VALUES (?, ?)", new Object[] { sName, 0 });
				}
		}
		catch (IOException e)
		{
			// No room or no folder: the copying stops there.
		}
		finally
		{
			sdb.close();
		}
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * The image decoded, turned upright by its EXIF orientation, and sized for the screen: the
	 * decode is halved only while the shorter side still covers the screen's longer side.
	 */
	public static Bitmap getRotatedImage(Context AContext, String APath)
	{
		return getRotatedImage(AContext, APath, false, 0);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * Full size reduced by AReducePercent (10 gives 90% of each side): the watermark save retries
	 * with a larger reduction after each OutOfMemoryError.
	 */
	public static Bitmap getRotatedImage(Context AContext, String APath, int AReducePercent)
	{
		return getRotatedImage(AContext, APath, true, AReducePercent);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * AFullSize false decodes for the screen (see above); AReducePercent then shrinks each side by
	 * that percentage. The result is mutable, since the scan path calls setPixels on it; null when
	 * the file cannot be decoded.
	 */
	public static Bitmap getRotatedImage(Context AContext, String APath, boolean AFullSize, int AReducePercent)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		if (!AFullSize)
		{
			// This bounds-only pass fills outWidth and outHeight without allocating pixels. For a
			// file that cannot be decoded they are not positive, so the loop never runs and the
			// real decode below returns null.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(APath, options);
			DisplayMetrics dm = AContext.getResources().getDisplayMetrics();
			int iScreen = Math.max(dm.widthPixels, dm.heightPixels);
			// Doubles only while the next halving keeps both sides at least the screen's longer
			// side. For example, an 8000×6000 photo on a 1920×1080 screen: one halving gives
			// 4000×3000, but a second would give 1500, under 1920, so it decodes at 2.
			while (options.outWidth / (options.inSampleSize * 2) >= iScreen
					&& options.outHeight / (options.inSampleSize * 2) >= iScreen)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
		}
		// Set on the decoder so that, when no turn or scale follows, the bitmap is already mutable
		// without a copy.
		options.inMutable = true;
		Bitmap bmp = BitmapFactory.decodeFile(APath, options);
		if (bmp == null)
			return null;

		// The rotation comes first and the reduction is post-applied. The scale is uniform, so the
		// order does not change the final size.
		Matrix matrix = getDisplayMatrix(APath, false);
		if (AReducePercent > 0)
		{
			// For example, 10 gives 0.9 and turns 4000×3000 into 3600×2700. A value of 0 or less
			// leaves the size unchanged.
			float fScale = (100 - AReducePercent) / 100f;
			matrix.postScale(fScale, fScale);
		}
		if (!matrix.isIdentity())
		{
			// filter true smooths the scaling. With an EXIF turn of 90 or 270 degrees, width and
			// height swap in the result.
			Bitmap bmpTurned = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			// createBitmap may hand back its source, and recycling that would destroy the result.
			if (bmpTurned != bmp)
				bmp.recycle();
			bmp = bmpTurned;
		}
		// createBitmap does not promise a mutable bitmap.
		if (!bmp.isMutable())
		{
			Bitmap bmpMutable = bmp.copy(Bitmap.Config.ARGB_8888, true);
			bmp.recycle();
			bmp = bmpMutable;
		}
		return bmp;
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * The rotation the file's EXIF orientation asks for to show it upright; AInverse gives the
	 * opposite turn, which takes an upright image back to the file's stored orientation (the
	 * watermark save composes upright, then copies the source's EXIF, orientation included, onto
	 * the result). Identity when the file has no orientation.
	 */
	public static Matrix getDisplayMatrix(String APath, boolean AInverse)
	{
		Matrix matrix = new Matrix();
		int iDegrees = 0;
		try
		{
			ExifInterface exif = new ExifInterface(APath);
			// Without the tag, the default NORMAL gives 0. Only the three pure rotations turn the
			// image; any other value, mirrored ones included, leaves it as stored.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				iDegrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				iDegrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				iDegrees = 270;
				break;
			}
		}
		catch (IOException e)
		{
			// No readable EXIF: the image is shown as stored.
		}
		if (iDegrees != 0)
			matrix.postRotate(AInverse ? -iDegrees : iDegrees);
		return matrix;
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * The photos folder is a real folder, so the saved image goes to a plain file stream.
	 */
	public static OutputStream getImageOutStream(String APath, Context AContext) throws FileNotFoundException
	{
		// FileOutputStream replaces an existing file of that name and throws FileNotFoundException
		// when the folder is missing.
		return new FileOutputStream(APath);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * AExtension comes with its dot (".png"); a PNG stays PNG so its transparency survives, every
	 * other photo is saved as JPEG.
	 */
	public static Bitmap.CompressFormat getCompressFormat(String AExtension)
	{
		// A null extension does not throw here and gives JPEG. The comparison ignores case, so
		// ".PNG" also stays PNG.
		if (".png".equalsIgnoreCase(AExtension))
			return Bitmap.CompressFormat.PNG;
		return Bitmap.CompressFormat.JPEG;
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public static void copyFile(File ASource, File ADest) throws IOException
	{
		copyStream(new FileInputStream(ASource), ADest);
	}

	/**
	 * Takes ownership of in, which is closed in every case, even when dest cannot be opened. An
	 * existing dest is overwritten.
	 */
	private static void copyStream(InputStream in, File ADest) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream(ADest);
			try
			{
				byte[] buf = new byte[8192];
				int iLen;
				while ((iLen = in.read(buf)) > 0)
					out.write(buf, 0, iLen);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * The store address a package id is appended to: the store app's first, the web store when
	 * no app takes the market: link.
	 */
	public static String getMarketURL(boolean AWeb)
	{
		if (AWeb)
			return "https://play.google.com/store/apps/details?id=";
		return "market://details?id=";
	}
}
