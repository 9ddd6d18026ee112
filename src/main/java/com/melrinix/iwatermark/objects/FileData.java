package com.melrinix.iwatermark.objects;

/**
 * One photo or one photo folder as SelectPhotoActivity lists it and SelectedImages holds it.
 * Fields start empty; the thumbnail path stays null when the gallery has none, and the list
 * adapter then loads the file itself.
 */
public class FileData {
	private String fsLocalFilePath = "";	// full path of the photo (of a folder's first photo)
	private String fsName = "";				// file name with its extension, or the folder name
	private String fsThumbNailPath = null;
	/**
	 * Copied from the gallery's orientation column. On a folder entry it is the orientation of its
	 * first photo.
	 */
	private int fiOrientation = 0;			// degrees, as the gallery stores them
	/**
	 * Only folder entries get a count; on a photo entry it stays 0.
	 */
	private int fiImageCount = 0;			// photos in the folder
	/**
	 * Toggled only on photo entries. SelectPhotoActivity's Done collects the ones left true.
	 */
	private boolean fbSelected = false;

	public String getFsLocalFilePath() {
		return fsLocalFilePath;
	}

	public void setFsLocalFilePath(String AFsLocalFilePath) {
		fsLocalFilePath = AFsLocalFilePath;
	}

	public String getFsName() {
		return fsName;
	}

	public void setFsName(String AFsName) {
		fsName = AFsName;
	}

	public String getFsThumbNailPath() {
		return fsThumbNailPath;
	}

	public void setFsThumbNailPath(String AFsThumbNailPath) {
		fsThumbNailPath = AFsThumbNailPath;
	}

	public int getFiOrientation() {
		return fiOrientation;
	}

	public void setFiOrientation(int AFiOrientation) {
		fiOrientation = AFiOrientation;
	}

	public int getFiImageCount() {
		return fiImageCount;
	}

	public void setFiImageCount(int AFiImageCount) {
		fiImageCount = AFiImageCount;
	}

	public boolean isFbSelected() {
		return fbSelected;
	}

	public void setFbSelected(boolean AFbSelected) {
		fbSelected = AFbSelected;
	}
}
