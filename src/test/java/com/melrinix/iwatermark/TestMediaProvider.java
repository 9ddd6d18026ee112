// Usage: TestMediaProvider media = Robolectric.buildContentProvider(TestMediaProvider.class).create("media").get();
//        Uri uri = media.addImage(aRealImageFile, "Camera", 0);   // folder (bucket) name, orientation in degrees
//        The app's queries on MediaStore.Images.Media.EXTERNAL_CONTENT_URI, or on uri, then answer from these rows.
package com.melrinix.iwatermark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the gallery's media provider (authority "media"), which is the host's and absent
 * under Robolectric: one row per real image file. A URI ending in an id answers that row, any
 * other images URI all rows; selection and sort order are ignored.
 */
public class TestMediaProvider extends ContentProvider {

	/**
	 * The order here is the order of each row array built in addImage; an index in this list is
	 * the index into a row.
	 */
	private static final List<String> COLUMNS = Arrays.asList(MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DISPLAY_NAME);

	private final ArrayList<Object[]> falRows = new ArrayList<Object[]>();

	public Uri addImage(File AFile, String ABucket, int AOrientation) {
		// Ids start at 1 and follow the order of adding; rows are never removed, so an id is never
		// reused.
		long lId = falRows.size() + 1;
		falRows.add(new Object[] { lId, AFile.getAbsolutePath(), ABucket, AOrientation, AFile.getName() });
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lId);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri AUri, String[] AProjection, String ASelection, String[] ASelectionArgs, String ASortOrder) {
		// A null projection answers every column.
		String[] proj = (AProjection != null ? AProjection : COLUMNS.toArray(new String[0]));
		MatrixCursor c = new MatrixCursor(proj);
		String sLast = AUri.getLastPathSegment();
		for (Object[] row : falRows) {
			// A numeric last segment picks the row with that id, and an unknown id gives an empty
			// cursor; any other URI gives every row.
			if (sLast.matches("\\d+") && !sLast.equals(row[0].toString()))
				continue;
			Object[] values = new Object[proj.length];
			for (int i = 0; i < proj.length; i++)
				values[i] = (COLUMNS.indexOf(proj[i]) >= 0 ? row[COLUMNS.indexOf(proj[i])] : null);
			c.addRow(values);
		}
		return c;
	}

	@Override
	public String getType(Uri AUri) {
		// Every URI reports the same type.
		return "image/*";
	}

	@Override
	public Uri insert(Uri AUri, ContentValues AValues) {
		// The provider is read-only: insert, delete and update change nothing.
		return null;
	}

	@Override
	public int delete(Uri AUri, String ASelection, String[] ASelectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri AUri, ContentValues AValues, String ASelection, String[] ASelectionArgs) {
		return 0;
	}
}
