/*
 * Holds a title, a photo count and a file flag, with each value set and read through plain
 * accessors. The defaults are an empty title, a count of 0 and false.
 */
package com.melrinix.iwatermark.objects;

public class PhotoList {
    private String FFileName     = "";               // filename title
    private int    FPhotoCount   = 0;                // number of photos in the filename 
    private boolean FBIsFile     = false; 
    
    public void setFileName(String ATitle) {
            FFileName = ATitle;
    }
    
    public void setPhotoCount(int APhotoCount) {
            FPhotoCount = APhotoCount;
    }

    public void setFBIsFile(boolean aFBIsFile) {
            FBIsFile = aFBIsFile;
    }
    
    public String getFileName() {
            return FFileName;
    }
    
    public int getPhotoCount(){
            return FPhotoCount;
    }
    
    public boolean isFile() {
            return FBIsFile;
    }
    
}
