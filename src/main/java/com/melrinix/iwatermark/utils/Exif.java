package com.melrinix.iwatermark.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class Exif {

	/**
	 * Copy exif data from the source file to the destination file. Fields in
	 * the exclude list are removed from the destination instead of copied.
	 */
	public static void copyExifData(File source, File dest, List<TagInfo> exclude) {
		File dstFile = null;
		OutputStream os = null;
		try {
			// Output goes to a sibling .tmp file and replaces dest only after the write completes.
			dstFile = new File(dest.getAbsolutePath() + ".tmp");
			
            TiffOutputSet srcOutSet = getSanselanOutputSet(source, TiffConstants.DEFAULT_TIFF_BYTE_ORDER);
            // The copied fields keep the source's raw bytes, so a new dest set takes its byte order.
            TiffOutputSet dstOutSet = getSanselanOutputSet(dest, srcOutSet.byteOrder);
            
            // Ensures dest has an Exif directory even when the source contributes none.
            dstOutSet.getOrCreateExifDirectory();
            
            // Take all the Exif information of the source file
            List<?> srcDirs = srcOutSet.getDirectories();
            for (int i=0; i<srcDirs.size(); i++) {
                TiffOutputDirectory srcDir = (TiffOutputDirectory) srcDirs.get(i);
                // Directories are matched by type. Null means one could not be added, and its
                // fields are skipped.
                TiffOutputDirectory dstDir = getOrCreateExifDirectory(dstOutSet, srcDir);
                if (dstDir != null) {
                    List<?> srcFields = srcDir.getFields();
                    for (int j=0; j<srcFields.size(); j++) {
                        TiffOutputField srcField = (TiffOutputField) srcFields.get(j);
                        
                        // Excluded fields are dropped from the destination
                        if (exclude.contains(srcField.tagInfo)) {
                        	dstDir.removeField(srcField.tagInfo);
                        } else {
                            // Removing first keeps one copy of each tag, with the source value
                            // replacing dest's.
                            dstDir.removeField(srcField.tagInfo);
                            dstDir.add(srcField);
                        }
                    }
                }
            }
            
            // Save the informations into the destination file.
            os = new BufferedOutputStream(new FileOutputStream(dstFile));    
        	ExifRewriter exifRewriter = new ExifRewriter();    
        	// Image data is read from dest while the result is written to the temp file, so dest
        	// must still exist at this point.
        	exifRewriter.updateExifMetadataLossless(dest, os, dstOutSet);     
        	os.close();
        	os = null;
        	
        	// Delete the original file
        	if (dest.delete()) {
            	dstFile.renameTo(dest);
            }
        } catch (ImageReadException e) {
        	e.printStackTrace();
        } catch (ImageWriteException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if (os != null) {
    			try {
    				os.close();
    			} catch (IOException e) {
    			}
    		}
    		// After a successful rename the temp path no longer exists. Otherwise this removes a
    		// partial or unused temp file, but not one whose rename failed after dest was deleted,
    		// as it then holds the only copy of the image.
    		if (dstFile != null && dstFile.exists() && dest.exists()) {
    			dstFile.delete();
    		}
        }
	}

    /**
     * Returns the file's Exif as a writable set, or an empty set in byteOrder if it has none. The
     * cast expects JPEG metadata.
     */
    private static TiffOutputSet getSanselanOutputSet(File jpegImageFile, int byteOrder)
			throws IOException, ImageReadException,
			ImageWriteException {
    	TiffOutputSet outputSet = null;

		// get the existing metadata
    	JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(jpegImageFile);

    	if (jpegMetadata != null) {
    		// note that exif might be null if no Exif metadata is found.
    		TiffImageMetadata exif = jpegMetadata.getExif();
    		if (exif != null) {
    			// TiffImageMetadata class is immutable (read-only).
    			// TiffOutputSet class represents the Exif data to write.
    			outputSet = exif.getOutputSet();
    		}
    	}

    	// If file does not contain any exif metadata, we create an empty
    	// set of data which will be filled in at a later stage.
    	if (outputSet == null) {
    		outputSet = new TiffOutputSet(byteOrder);
    	}

    	return outputSet;
	}
	/**
	 * Finds the directory of the same type as output in outputSet, adding an empty one if missing.
	 * Returns null if adding fails.
	 */
	private static TiffOutputDirectory getOrCreateExifDirectory (TiffOutputSet outputSet, TiffOutputDirectory output) {
		TiffOutputDirectory directory = outputSet.findDirectory(output.type);
		if (directory == null) {
			directory = new TiffOutputDirectory(output.type);
			try {
				outputSet.addDirectory(directory);
			} catch (ImageWriteException e) {
				directory = null;
			}
		}
		return directory;
	}

	/**
	 * Sets the image description tag of jpegImageFile in place and drops any user comment.
	 */
	public static void changeExifMetadata(File jpegImageFile, File dst)
			throws IOException, ImageReadException, ImageWriteException {
		TiffOutputSet outputSet = null;

		// get the existing metadata
		JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(jpegImageFile);

		if (jpegMetadata != null) {
			// note that exif might be null if no Exif metadata is found.
			TiffImageMetadata exif = jpegMetadata.getExif();

			if (exif != null) {
				// TiffImageMetadata class is immutable (read-only).
				// TiffOutputSet class represents the Exif data to write.
				outputSet = exif.getOutputSet();
			}
		}

		// If file does not contain any exif metadata, we create an empty
		// set of data which will be filled in at a later stage.
		if (outputSet == null) {
			outputSet = new TiffOutputSet();
		}

		// Otherwise, we keep all of the other existing tags.
		{
			TiffOutputField description = TiffOutputField.create(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION,
					outputSet.byteOrder, "Photo watermarked with iWatermark");

			// make sure to remove old value if present (this method will
			// not fail if the tag does not exist).
			TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
			exifDirectory.removeField(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION);
			exifDirectory.removeField(TiffConstants.EXIF_TAG_USER_COMMENT);
			exifDirectory.add(description);
		}

		// Written to a .tmp sibling first. The original is replaced only if it can be deleted.
		File tempFile = new File(jpegImageFile.getAbsolutePath() + ".tmp");
		BufferedOutputStream boS = new BufferedOutputStream(new FileOutputStream(tempFile));
		boolean written = false;
		try {
			new ExifRewriter().updateExifMetadataLossless(jpegImageFile, boS, outputSet);
			written = true;
		} finally {
			boS.close();
			// A write that threw leaves only a partial temp file, and the original stays.
			if (!written) {
				tempFile.delete();
			}
		}
		if (jpegImageFile.delete()) {
			tempFile.renameTo(jpegImageFile);
		}
	}
}
