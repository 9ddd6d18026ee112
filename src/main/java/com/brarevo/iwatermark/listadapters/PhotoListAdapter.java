/*
 * Shows FileData items as rows with a thumbnail and a label. The constructor sets up the shared
 * ImageLoader and the display options. getView reuses rows through viewHolder, writes the label
 * and requests the thumbnail asynchronously. If the thumbnail fails, it retries with the full file
 * and rotates each loaded bitmap by the item's orientation. fbShowCheck switches between labels
 * that include an image count and rows that show a check mark for selected items.
 */
package com.brarevo.iwatermark.listadapters;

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
import com.brarevo.iwatermark.R;
import com.brarevo.iwatermark.objects.FileData;

import java.util.ArrayList;

public class PhotoListAdapter extends BaseAdapter 
{
	private Context fcContext;
	/**
	 * The caller's list is held directly, not copied, so the count and the rows follow whatever is
	 * in it.
	 */
	private ArrayList<FileData> falFiles;
	private DisplayImageOptions dioOptions;
	private ImageLoader fimgLoader;
	/**
	 * Target decode size for every thumbnail request: 80 by 80.
	 */
	private ImageSize fimgSize;
	/**
	 * When true, labels drop the image count and selected items show the check image.
	 */
	private boolean fbShowCheck;
	
	public PhotoListAdapter (Context AContext, ArrayList<FileData> AFiles) 
	{
		fcContext = AContext;
		falFiles = AFiles;
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(fcContext).build();
        fimgSize = new ImageSize(80, 80);
        fimgLoader = ImageLoader.getInstance();
        fimgLoader.init(config);
		
		// The generic file drawable covers empty, loading and failed states. RGB_565 uses two
		// bytes per pixel instead of four, and power-of-two sampling decodes the image at a
		// reduced size close to the target.
		dioOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.generic_file)
		.showImageOnFail(R.drawable.generic_file)
		.showImageOnLoading(R.drawable.generic_file)
		.cacheInMemory(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	@Override
	public int getCount() 
	{
		return falFiles.size();
	}

	@Override
	public FileData getItem(int position) 
	{
		return falFiles.get(position);
	}
	
	public String getFileName(int position)
	{
		return falFiles.get(position).getFsName();
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	class viewHolder
	{
		ImageView imgImage = null;
		TextView tvFilename = null;
		ImageView cbCheck = null;
		// The item the row shows now; a thumbnail that arrives for another is dropped.
		FileData fdShown = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		viewHolder localHolder = null;
		// Inflating against the parent with attachToRoot false applies the parent's layout params
		// without adding the row to it.
		if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) fcContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.photo_item, parent, false);
            
            localHolder = new viewHolder();
            localHolder.tvFilename = (TextView) convertView.findViewById(R.id.pi_tvFilename);
            localHolder.cbCheck = (ImageView) convertView.findViewById(R.id.pi_imgCheck);
            localHolder.imgImage = (ImageView) convertView.findViewById(R.id.pi_imgImage);
            
            convertView.setTag(localHolder);
        }
		else
		{
	        localHolder = (viewHolder) convertView.getTag();
		}

        // Final copy so the async callbacks can reach the holder; a recycled row may by then
        // belong to another position, so each callback checks that the row still shows its item.
        final viewHolder holderRef = localHolder;
        
        // Reset on every call so a recycled row never keeps the previous item's check mark.
        localHolder.cbCheck.setVisibility(View.GONE);

        final FileData fData = falFiles.get(position);
        localHolder.fdShown = fData;

        // For a null entry the label, image and check are not updated.
        if (fData != null)
        {
        	// For example, name "Holiday" with count 12 gives "Holiday (12)". In check mode the
        	// label is the name alone.
        	if (fbShowCheck == false)
        		localHolder.tvFilename.setText(String.format("%s (%d)", fData.getFsName(), fData.getFiImageCount()));
        	else
        		localHolder.tvFilename.setText(String.format("%s", fData.getFsName()));
        	
        	fimgLoader.loadImage("file://" + fData.getFsThumbNailPath(), fimgSize, dioOptions, new SimpleImageLoadingListener()
			{
	            @Override
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	            {
	    			// The orientation value is used as degrees. Filtering is on, and a 90-degree
	    			// turn of an 80 by 60 image yields 60 by 80.
	    			Matrix matrix = new Matrix();
	            	matrix.postRotate(fData.getFiOrientation());
	    	    	Bitmap bitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
	    	    	
                    // A reference comparison. A result for an item the row no longer shows is
                    // discarded.
                    if (holderRef.fdShown == fData)
                    	holderRef.imgImage.setImageBitmap(bitmap);
	            }
	            
	            @Override
	            public void onLoadingStarted(String imageUri, View view)
	            {
	            	// Shows the placeholder while this row's thumbnail is loading.
	            	if (holderRef.fdShown == fData)
	            		holderRef.imgImage.setImageResource(R.drawable.generic_file);
	            }

	            @Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
	            {
	            	// Thumbnail failed, fall back to the original file
	            	fimgLoader.loadImage("file://" + fData.getFsLocalFilePath(), fimgSize, dioOptions, new SimpleImageLoadingListener()
		    		{
		                @Override
		                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		                {
	            			Matrix matrix = new Matrix();
	    	            	matrix.postRotate(fData.getFiOrientation());
	    	    	    	Bitmap bitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
	    	    	    	
	    	    	    	if (holderRef.fdShown == fData)
	    	    	    		holderRef.imgImage.setImageBitmap(bitmap);
		                }
		                
		                @Override
		                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
		                {
		                	// Both the thumbnail and the original failed, so the row falls back to
		                	// the placeholder.
		                	if (holderRef.fdShown == fData)
		                		holderRef.imgImage.setImageResource(R.drawable.generic_file);
		                }
		    		});
                }
		    });

        	
        	if (fbShowCheck == true)
            {
        		// Visible only for items marked selected.
        		localHolder.cbCheck.setVisibility(fData.isFbSelected() ? View.VISIBLE : View.GONE);
            }
        }

        return convertView;
	}

	public boolean isFbShowCheck() 
	{
		return fbShowCheck;
	}

	public void setFbShowCheck(boolean fbShowCheck) 
	{
		this.fbShowCheck = fbShowCheck;
	}

}
