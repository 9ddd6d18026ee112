/*
 * Holds a file name, a photo count and a flag for whether the entry is a single file, set and read
 * through plain accessors.
 */
package com.brarevo.iwatermark.objects;

public class PhotoList {
	private String FFileName = "";
	private int FPhotoCount = 0;
	private boolean FBIsFile = false;
	public void setFileName(String ATitle) {FFileName = ATitle;}
	public void setPhotoCount(int APhotoCount) {FPhotoCount = APhotoCount;}
	public void setFBIsFile(boolean FBIsFile) {this.FBIsFile = FBIsFile;}
	public String getFileName() {return FFileName;}
	public int getPhotoCount() {return FPhotoCount;}
	public boolean isFile() {return FBIsFile;}
}
