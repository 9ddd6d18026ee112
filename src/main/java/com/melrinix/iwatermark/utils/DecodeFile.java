package com.melrinix.iwatermark.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes an image file scaled so its longer side fits REQUIRED_SIZE.
 */
public class DecodeFile {
	//decodes image and scales it to reduce memory consumption
    public static Bitmap decodeFile(File f, int REQUIRED_SIZE){
        Bitmap bmpReturn = null;
        FileInputStream inFile = null;
        try {

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            inFile = new FileInputStream(f);
            BitmapFactory.decodeStream(inFile,null,o);
            inFile.close();

            //Find the correct scale value. It should be the power of 2.
            double dRate;
            int iWidth = o.outWidth;
            int iHeight = o.outHeight;
            
            int iReqWidth = 0;
            int iReqHeight = 0;
            
            // Images already within REQUIRED_SIZE on both sides are decoded at full size.
            if(iWidth > REQUIRED_SIZE || iHeight > REQUIRED_SIZE) {
	            if(iWidth > iHeight) {
	            	// The aspect ratio is kept, e.g. 4000x3000 at 500 gives a target of 500x375.
	            	dRate = (double)iHeight/(double)iWidth;
	                iReqWidth = REQUIRED_SIZE;
	                iReqHeight = (int)(REQUIRED_SIZE*dRate);
	            }
	            else {
	            	dRate = (double)iWidth/(double)iHeight;
	            	iReqWidth = (int)(REQUIRED_SIZE*dRate);
	                iReqHeight = REQUIRED_SIZE;
	            }
	            
	            int width_tmp=o.outWidth, height_tmp=o.outHeight;
	            int scale=1;
	            
	            int iLongerSide = Math.max(height_tmp, width_tmp);
	            dRate = (double)REQUIRED_SIZE/(double)iLongerSide;
	            // The power-of-two sample size is the rounded base-0.5 logarithm of the ratio,
	            // e.g. 500/4000 = 0.125, giving log 3 and sample size 8.
	            double log = Math.log(dRate)/Math.log(0.5);
	            scale = (int) Math.pow(2, (int)Math.round(log));

	            //Decode with inSampleSize
	            BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize=scale;
	            
	            inFile = new FileInputStream(f);
	            bmpReturn = BitmapFactory.decodeStream(inFile, null, o2);
	            
	            if(bmpReturn != null) {
		            // Because the sample size is rounded to the nearest power of two (1 included), the
		            // decoded bitmap can be larger or smaller than the target, so it is resized exactly.
		            if(bmpReturn.getWidth() != iReqWidth || bmpReturn.getHeight() != iReqHeight)
		            	bmpReturn = Bitmap.createScaledBitmap(bmpReturn, iReqWidth, iReqHeight, true);
	            }
	            inFile.close();
	            
	            return bmpReturn;
            }
            else {
            	BitmapFactory.Options o2 = new BitmapFactory.Options();
	        	o2.inSampleSize=1;
	
	            inFile = new FileInputStream(f);
	            bmpReturn = BitmapFactory.decodeStream(inFile, null, o2);
	            
	            inFile.close();
	            
	            return bmpReturn;
            }
        } catch (Exception e) {
        } finally {
            // Closes the stream left open when decoding or scaling threw; closing twice is harmless.
            if (inFile != null)
                try { inFile.close(); } catch (IOException e) {}
        }
        return bmpReturn;
    }
}
