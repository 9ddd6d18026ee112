/*
 * Shows a list of FileData rows, each with a name, a thumbnail, and either an image count or a
 * selection mark. The rows are built by recycling views through viewHolder. Thumbnails load
 * asynchronously through the shared Universal Image Loader instance, which the constructor
 * initializes. Each loaded bitmap is rotated by the item's orientation before it is shown. Because
 * a recycled row may be bound to a new item before its earlier load finishes, every callback first
 * checks the holder's current item. The fbShowCheck flag switches rows between count mode and
 * check mode, and it applies to rows bound after it is set.
 */
package com.melrinix.iwatermark.listadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melrinix.iwatermark.R;
import com.melrinix.iwatermark.objects.FileData;

import java.util.ArrayList;

public class PhotoListAdapter extends BaseAdapter {
	class viewHolder {
		ImageView imgImage = null;
		TextView tvFilename = null;
		TextView tvFilecount = null;
		ImageView cbCheck = null;
		// The item the row shows now; a thumbnail that arrives for another is dropped.
		FileData fdShown = null;
	}

	private Context fcContext;
	/**
	 * Held by reference, not copied, so getCount and getView read whatever the caller's list holds
	 * at draw time.
	 */
	private ArrayList<FileData> falFiles;

	/**
	 * Defaults to false, which shows the image count; true hides the count and shows the check
	 * image for selected items.
	 */
	private boolean fbShowCheck;

	private ImageLoader fimgLoader;
	private DisplayImageOptions dioOptions;
	/**
	 * Target size passed to every loadImage call, so both the thumbnail and the full-file fallback
	 * are decoded for a 100x100 area.
	 */
	private ImageSize fimgSize;

	public PhotoListAdapter(Context AContext, ArrayList<FileData> AFiles) {
		fcContext = AContext;

		falFiles = AFiles;
		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				fcContext).build();

		fimgSize = new ImageSize(100, 100);
		fimgLoader = ImageLoader.getInstance();
		// The configuration has defaults only, and it goes to the one shared ImageLoader instance
		// each time an adapter is constructed.
		fimgLoader.init(config);

		// The generic file icon covers empty, failed and in-progress loads, and results are cached
		// in memory. Power-of-two sampling keeps decoding cheap, and RGB_565 uses 2 bytes per
		// pixel instead of 4.
		dioOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.generic_file)
				.showImageOnFail(R.drawable.generic_file)
				.showImageOnLoading(R.drawable.generic_file)
				.cacheInMemory(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return falFiles.size();
	}

	@Override
	public FileData getItem(int position) {
		return falFiles.get(position);
	}

	public String getFileName(int position) {
		return falFiles.get(position).getFsName();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder;

		if (convertView == null) {
			// Create a new view
			LayoutInflater inflater = (LayoutInflater) fcContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The parent is passed so the layout params from the XML apply, while attachToRoot is
			// false because the list attaches the row itself.
			convertView = inflater.inflate(R.layout.photo_item, parent, false);

			holder = new viewHolder();

			holder.tvFilename = (TextView) convertView
					.findViewById(R.id.pi_tvFilename);
			holder.tvFilecount = (TextView) convertView
					.findViewById(R.id.pi_tvFilecount);
			holder.cbCheck = (ImageView) convertView
					.findViewById(R.id.pi_imgCheck);
			holder.imgImage = (ImageView) convertView
					.findViewById(R.id.pi_imgImage);

			convertView.setTag(holder);
		} else
			holder = (viewHolder) convertView.getTag();

		// Hidden on every bind so a recycled row never keeps a previous item's check; the
		// check-mode block at the end shows it again only for selected items.
		holder.cbCheck.setVisibility(View.GONE);

		// If position is past the end of the list, the exception is printed and the view is
		// returned as it is.
		try {
			final FileData fData = falFiles.get(position);

			if (fData != null) {
				// Rows are recycled, so the count view is shown again here after check mode hid it.
				if (!fbShowCheck) {
					holder.tvFilename.setText(String
							.format("%s", fData.getFsName()));
					// A count of 12 is shown as "12".
					holder.tvFilecount.setText(String.format("%d",
							fData.getFiImageCount()));
					holder.tvFilecount.setVisibility(View.VISIBLE);
				} else {
					holder.tvFilename.setText(String
							.format("%s", fData.getFsName()));
					holder.tvFilecount.setVisibility(View.GONE);

				}

				final viewHolder capturedHolder = holder;
				// Set before the load starts, so the callbacks below can compare the holder's item
				// with their own fData by identity.
				holder.fdShown = fData;

				// Load the thumbnail; if that fails, fall back to the local file
				fimgLoader.loadImage("file://" + fData.getFsThumbNailPath(),
						fimgSize, dioOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Rotates by getFiOrientation degrees with filtering on, so a
								// 100x75 bitmap at 90 becomes 75x100. The rotation runs even when
								// the row has moved on; the check below then drops the result.
								Matrix matrix = new Matrix();
								matrix.postRotate(fData.getFiOrientation());
								Bitmap rotatedBitmap = Bitmap
										.createBitmap(loadedImage, 0, 0,
												loadedImage.getWidth(),
												loadedImage.getHeight(),
												matrix, true);
								if (capturedHolder.fdShown == fData)
									capturedHolder.imgImage
											.setImageBitmap(rotatedBitmap);
							}

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// Replaces the previous item's thumbnail with the generic icon
								// while this item loads.
								if (capturedHolder.fdShown == fData)
									capturedHolder.imgImage
											.setImageResource(R.drawable.generic_file);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// If the thumbnail path fails, the full local file is loaded with
								// the same size and options. This second attempt is the last one;
								// if it also fails, the row gets the generic icon.
								fimgLoader.loadImage(
										"file://" + fData.getFsLocalFilePath(),
										fimgSize, dioOptions,
										new SimpleImageLoadingListener() {
											@Override
											public void onLoadingComplete(
													String imageUri,
													View view,
													Bitmap loadedImage) {
												Matrix matrix = new Matrix();
												matrix.postRotate(fData
														.getFiOrientation());
												Bitmap rotatedBitmap = Bitmap
														.createBitmap(
																loadedImage,
																0,
																0,
																loadedImage
																		.getWidth(),
																loadedImage
																		.getHeight(),
																matrix, true);
												if (capturedHolder.fdShown == fData)
													capturedHolder.imgImage
															.setImageBitmap(rotatedBitmap);
											}

											@Override
											public void onLoadingFailed(
													String imageUri, View view,
													FailReason failReason) {
												if (capturedHolder.fdShown == fData)
													capturedHolder.imgImage
															.setImageResource(R.drawable.generic_file);
											}
										});
							}
						});

				// In count mode the check stays hidden, because it was already set to GONE above.
				if (fbShowCheck)
					holder.cbCheck.setVisibility((fData.isFbSelected() ? View.VISIBLE
							: View.GONE));
			}
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	public boolean isFbShowCheck() {
		return fbShowCheck;
	}

	/**
	 * Only rows bound after the call reflect the new mode.
	 */
	public void setFbShowCheck(boolean fbShowCheck) {
		this.fbShowCheck = fbShowCheck;
	}
}
