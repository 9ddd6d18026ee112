/*
 * Lists what a path holds: a directory is listed through the filter, an existing plain file stands
 * for itself without the filter, and a missing path gives zero or null.
 */
package com.melrinix.iwatermark.utils;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public class FileFinder 
{
	/**
	 * The context is neither kept nor used.
	 */
	public FileFinder(Context AContext) {}
	
	public int getFileCount(String aPath, FilenameFilter aFilter)
	{
		int iCount = 0;
    	File f = new File(aPath);
		if(f.exists())
		{
			if(f.isDirectory())
			{
				String[] strList = f.list(aFilter);
				// null when the directory cannot be listed, which counts as empty
				if (strList != null)
					iCount = strList.length;
			}
			else if(f.isFile())
			{
				iCount = 1;
			}
		}
		return iCount;
	}
	
	public String[] getFileNames(String aPath, FilenameFilter aFilter)
	{
		String[] sNames = null;
    	File f = new File(aPath);
		if(f.exists())
		{
			if(f.isDirectory())
			{
				// Bare names relative to aPath, or null if the directory can't be listed.
				sNames = f.list(aFilter);
			}
			else if(f.isFile())
			{
				sNames = new String[]{ f.getName() };
			}
		}
		return sNames;
	}
	
	public File[] getFiles(String aPath, FilenameFilter aFilter)
	{
		File[] files = null;
    	File f = new File(aPath);
		if(f.exists())
		{
			if(f.isDirectory())
			{
				files = f.listFiles(aFilter);
			}
			else if(f.isFile())
			{
				files = new File[]{ f };
			}
		}
		return files;
	}
}
