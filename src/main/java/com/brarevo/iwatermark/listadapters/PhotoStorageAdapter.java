/*
 * An ArrayAdapter for PhotoStoreList rows. Each title is rendered from HTML: a non-gallery item
 * shows its file name followed by its photo count in grey, and a gallery shows only its name.
 */
package com.brarevo.iwatermark.listadapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brarevo.iwatermark.R;
import com.brarevo.iwatermark.objects.PhotoStoreList;

import java.util.ArrayList;

public class PhotoStorageAdapter extends ArrayAdapter<PhotoStoreList> 
{
	private Context FContext;
	private ArrayList<PhotoStoreList> falPhotoStoreList;
	
	public PhotoStorageAdapter(Context context, int textViewResourceId, ArrayList<PhotoStoreList> items) 
	{
		super(context, textViewResourceId, items);
		// Keeps the same list passed to super, so getView reads the same items that ArrayAdapter
		// counts.
		this.falPhotoStoreList = items;
		this.FContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater)FContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means the row root's layout params are not applied.
			v = vi.inflate(R.layout.photostore_item, null);
		}
		
		PhotoStoreList photoStoreItem = falPhotoStoreList.get(position);
		// A null item leaves whatever a recycled view already shows.
		if (photoStoreItem != null) 
		{
			TextView tvPhotoTitle = (TextView) v.findViewById(R.id.photo_item_title);
			String sHTML;
			// For example, "Camera" with 12 photos renders as "Camera  (12)", with "(12)" in
			// #c3c3c3. The name goes through Html.fromHtml as well, so markup characters in a name
			// are interpreted.
			if (photoStoreItem.isGallery() == false)
				sHTML = photoStoreItem.getFileName() + "  <font color=\"#c3c3c3\">("  + Integer.toString(photoStoreItem.getPhotoCount()) + ")</font>";
			else // Is gallery
			 	sHTML = photoStoreItem.getFileName();
			tvPhotoTitle.setText(Html.fromHtml(sHTML));			
		}
		return v;
	}
}
