/*
 * The gallery is read once when the screen is created, into a folder list and a folder-to-photos
 * map that share their keys. One ListView shows either level; a null falCurPhotos marks the folder
 * level, and both the click handler and Back branch on it. Ticks are flags on the FileData objects
 * held by the map, so they survive moving between folders. Done walks the whole map, not only the
 * open folder, to fill SelectedImages.
 */
package com.melrinix.iwatermark;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrinix.iwatermark.listadapters.PhotoListAdapter;
import com.melrinix.iwatermark.objects.FileData;
import com.melrinix.iwatermark.objects.SelectedImages;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lets the user tick photos from the device's gallery: first its folders with their image
 * counts, then a folder's photos with checks. Done puts the ticked photos into SelectedImages and
 * returns RESULT_OK; Back from the folders returns RESULT_CANCELED and leaves the selection alone.
 */
public class SelectPhotoActivity extends AppCompatActivity
{
	/**
	 * One list for both levels: showFolders and showPhotos swap its adapter instead of switching
	 * views.
	 */
	private ListView flvPhotos;
	private Button fbtnDone;

	// One entry per gallery folder (its first photo as thumbnail) and, under the same name, the
	// folder's photos; the ticks live on these FileData objects until Done.
	private ArrayList<FileData> falFolders = new ArrayList<FileData>();
	/**
	 * Insertion order is the order in which folders are first met in the cursor, the same order as
	 * falFolders. A photo whose bucket name is null groups under the null key, which LinkedHashMap
	 * allows.
	 */
	private LinkedHashMap<String, ArrayList<FileData>> fhmPhotos = new LinkedHashMap<String, ArrayList<FileData>>();

	// null while the folders are shown
	private ArrayList<FileData> falCurPhotos = null;

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_photo);

		// The listener is attached once and serves both levels, since each click checks
		// falCurPhotos.
		flvPhotos = (ListView) findViewById(R.id.sp_lvPhotos);
		flvPhotos.setOnItemClickListener(FPhotoItemClick);
		fbtnDone = (Button) findViewById(R.id.sp_btnDone);
		fbtnDone.setOnClickListener(FDoneClick);

		// loadGallery must run first: showFolders hands falFolders to the adapter, and on a null
		// cursor that list stays empty.
		loadGallery();
		showFolders();
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/**
	 * Reads every image the gallery knows and groups it by its folder (bucket).
	 */
	private void loadGallery()
	{
		// The getString(0), getString(1) and getInt(2) calls below depend on this column order.
		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.ORIENTATION };
		// No selection and no sort order, so rows come in the provider's default order, and
		// folders and photos keep that order.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
		if (c == null)
			return;

		while (c.moveToNext())
		{
			FileData fd = new FileData();
			fd.setFsLocalFilePath(c.getString(0));
			// The name is the path's last segment, e.g. "/sdcard/DCIM/Camera/a.jpg" gives "a.jpg".
			fd.setFsName(new File(fd.getFsLocalFilePath()).getName());
			fd.setFiOrientation(c.getInt(2));

			String sFolder = c.getString(1);
			// A folder's first photo creates both its list and its folder entry, which borrows
			// that photo's path and orientation as the thumbnail.
			ArrayList<FileData> al = fhmPhotos.get(sFolder);
			if (al == null)
			{
				al = new ArrayList<FileData>();
				fhmPhotos.put(sFolder, al);

				FileData fdFolder = new FileData();
				fdFolder.setFsName(sFolder);
				fdFolder.setFsLocalFilePath(fd.getFsLocalFilePath());
				fdFolder.setFiOrientation(fd.getFiOrientation());
				falFolders.add(fdFolder);
			}
			al.add(fd);
		}
		c.close();

		// Counts are set only after the cursor is done, because each list keeps growing until
		// then; a folder met in three rows gets 3.
		for (FileData fdFolder : falFolders)
			fdFolder.setFiImageCount(fhmPhotos.get(fdFolder.getFsName()).size());
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void showFolders()
	{
		// Back and item clicks treat null as the folder level.
		falCurPhotos = null;
		flvPhotos.setAdapter(new PhotoListAdapter(this, falFolders));
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void showPhotos(String AFolder)
	{
		// This is the map's own list, so toggling a photo here changes the object that Done later
		// reads.
		falCurPhotos = fhmPhotos.get(AFolder);
		PhotoListAdapter adapter = new PhotoListAdapter(this, falCurPhotos);
		adapter.setFbShowCheck(true);
		flvPhotos.setAdapter(adapter);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private AdapterView.OnItemClickListener FPhotoItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// At the folder level the position indexes falFolders, which the folder adapter shows
			// in the same order.
			if (falCurPhotos == null)
			{
				showPhotos(falFolders.get(position).getFsName());
			}
			else
			{
				FileData fd = falCurPhotos.get(position);
				// The flag lives on the FileData, so the row is redrawn from it after
				// notifyDataSetChanged.
				fd.setFbSelected(!fd.isFbSelected());
				((PhotoListAdapter) flvPhotos.getAdapter()).notifyDataSetChanged();
			}
		}
	};

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private View.OnClickListener FDoneClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Ticks from every folder count, in the gallery's order.
			SelectedImages.clear();
			for (ArrayList<FileData> al : fhmPhotos.values())
			{
				for (FileData fd : al)
				{
					if (fd.isFbSelected())
						SelectedImages.addFile(fd);
				}
			}
			SelectedImages.moveToFirst();
			// RESULT_OK is returned even with nothing ticked; SelectedImages has then been cleared
			// and stays empty.
			setResult(RESULT_OK);
			finish();
		}
	};

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	@Override
	public void onBackPressed()
	{
		// Back from a folder's photos returns to the folders, keeping the ticks; from the folders it
		// leaves with RESULT_CANCELED.
		if (falCurPhotos != null)
		{
			// Returning here keeps the activity open; only the folder level reaches
			// super.onBackPressed.
			showFolders();
			return;
		}
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
