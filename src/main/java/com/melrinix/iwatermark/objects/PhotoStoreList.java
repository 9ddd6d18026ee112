/*
 * Holds one photo store entry: a title, a photo count, a gallery flag, a file flag and an array of
 * file paths. PhotoStorageAdapter reads isGallery to decide whether the count is shown. The file
 * array is null until setFiles is called, and the setter and getter pass the same array reference
 * without copying.
 */
package com.melrinix.iwatermark.objects;

public class PhotoStoreList {

	private String  FFileName   = "";           // filename title
    private int     FPhotoCount = 0;            // number of photos in the filename 
    private boolean isGallery   = false;
    private boolean isFile      = false;
    private String[] FFiles     = null;
	
	
    public void setFileName(String ATitle) {
        FFileName = ATitle;
    }
    
    public void setPhotoCount(int APhotoCount) {
        FPhotoCount = APhotoCount;
    }
    
    public void setIsGallery(boolean AIsGallery) {
    	isGallery = AIsGallery;
    }
    
    public void setFiles(String[] AFiles) {
    	FFiles = AFiles;
    }
    
    public String getFileName() {
        return FFileName;
    }
    
    public int getPhotoCount(){
        return FPhotoCount;
    }
    
    public boolean isGallery() {
    	return isGallery;
    }
    
    public String[] getFiles() {
    	return FFiles;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }
}
