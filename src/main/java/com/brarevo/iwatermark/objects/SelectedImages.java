/*
 * Holds one static list of FileData and a cursor into it, shared app-wide; callers move the cursor
 * and read getCurrent, which checks bounds.
 */
package com.brarevo.iwatermark.objects;

import java.util.ArrayList;

public class SelectedImages 
{
	private static ArrayList<FileData> falFileData = new ArrayList<FileData>();
	private static int fiCurrentIndex = 0;
	
	public static void clear()
	{
		falFileData.clear();
		fiCurrentIndex = 0;
	}
	
	public static void setFileData(ArrayList<FileData> aFileData)
	{
		// Stores the given list itself and keeps the cursor as is, so a later clear() empties the
		// caller's list.
		falFileData = aFileData;
	}
	
	public static boolean isEmpty()
	{
		return falFileData.size() <= 0;
	}
	
	public static int getCurrentIndex()
	{
		return fiCurrentIndex;
	}
	
	public static int getCount()
	{
		return !isEmpty() ? falFileData.size() : 0;
	}
	
	public static void addFile(FileData aFileData)
	{
		falFileData.add(aFileData);
	}
	
	public static void removeFile(FileData aFileData)
	{
		falFileData.remove(aFileData);
	}
	
	public static void moveToFirst()
	{
		fiCurrentIndex = 0;
	}
	
	public static FileData getCurrent()
	{
		return (fiCurrentIndex >= 0 && fiCurrentIndex < falFileData.size()) ? falFileData.get(fiCurrentIndex) : null;
	}
	
	public static void moveToNext()
	{
		// No bound check here; past the end, getCurrent returns null and hasNext is false.
		fiCurrentIndex++;
	}
	
	public static void moveToPrevious()
	{
		fiCurrentIndex--;
	}
	
	public static boolean hasNext()
	{
		return (fiCurrentIndex + 1) < falFileData.size();
	}
}
