/*
 * Holds an entry's name, photo count, gallery and single-file flags and a file-name array through
 * plain accessors.
 */
package com.brarevo.iwatermark.objects;

public class PhotoStoreList {
	
	private boolean isGallery = false;
	private boolean isFile = false;
	private String FFileName = "";
	private int FPhotoCount = 0;
	/**
	 * Null until setFiles is called; the array reference is kept as passed, so changes the caller
	 * makes to it show through getFiles.
	 */
	private String[] FFiles = null;
	
	public void setFileName(String ATitle) {FFileName = ATitle;}
	public void setPhotoCount(int APhotoCount) {FPhotoCount = APhotoCount;}
	public void setIsGallery(boolean AIsGallery) {isGallery = AIsGallery;}
	public void setFiles(String[] AFiles) {FFiles = AFiles;}
	public String getFileName() {return FFileName;}
	public int getPhotoCount() {return FPhotoCount;}
	public boolean isGallery() {return isGallery;}
	public String[] getFiles() {return FFiles;}
	public boolean isFile() {
		return isFile;
	}
	public void setIsFile(boolean isFile) {
		this.isFile = isFile;
	}
}
