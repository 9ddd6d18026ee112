/*
 * Shows PhotoStoreList entries as one line of styled text each. A non-gallery entry shows its name
 * followed by its photo count in grey parentheses; a gallery shows the name alone. The text is
 * built as HTML and parsed with Html.fromHtml, so "Trip" with 12 photos reads as "Trip  (12)".
 */
package com.melrinix.iwatermark.listadapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrinix.iwatermark.R;
import com.melrinix.iwatermark.objects.PhotoStoreList;

import java.util.ArrayList;

public class PhotoStorageAdapter extends ArrayAdapter<PhotoStoreList> {

	private ArrayList<PhotoStoreList> falPhotoStoreList;
	private Context FContext;

	public PhotoStorageAdapter(Context context, int textViewResourceId,
			ArrayList<PhotoStoreList> items) {
		super(context, textViewResourceId, items);
		// The same list is handed to the superclass, and getView reads entries from it by
		// position.
		this.falPhotoStoreList = items;
		this.FContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) FContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated with no root, so the root layout params in the XML are not applied, and the
			// view is not attached here.
			v = vi.inflate(R.layout.photostore_item, null);

		}

		PhotoStoreList photoStoreItem = falPhotoStoreList.get(position);
		// A null entry leaves the row's text as it was last set.
		if (photoStoreItem != null) {

			TextView tvPhotoTitle = (TextView) v
					.findViewById(R.id.photo_item_title);
			String sHTML;
			if (!photoStoreItem.isGallery()) {
				// The name is escaped, so markup characters in it show as they are.
				sHTML = TextUtils.htmlEncode(photoStoreItem.getFileName())
						+ "  <font color=\"#c3c3c3\">("
						+ Integer.toString(photoStoreItem.getPhotoCount()) + ")</font>";
			} else {
				sHTML = TextUtils.htmlEncode(photoStoreItem.getFileName());
			}
			tvPhotoTitle.setText(Html.fromHtml(sHTML));

		}

		return v;

	}
}
