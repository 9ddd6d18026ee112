/*
 * Keeps one process-wide list of selected FileData, with a cursor for stepping through it. clear
 * empties the list object itself, which after setFileData is the caller's list, and resets the
 * cursor to 0. setFileData leaves the cursor unchanged.
 */
package com.melrinix.iwatermark.objects;

import java.util.ArrayList;

public class SelectedImages {
	private static ArrayList<FileData> falFileData = new ArrayList<FileData>();
	private static int fiCurrentIndex = 0;

	public static void clear() {
		falFileData.clear();
		fiCurrentIndex = 0;
	}

	public static void setFileData(ArrayList<FileData> files) {
		falFileData = files;
	}

	public static boolean isEmpty() {
		return (falFileData.size() <= 0);
	}

	public static int getCurrentIndex() {
		return fiCurrentIndex;
	}

	public static int getCount() {
		if (!isEmpty())
			return falFileData.size();
		return 0;
	}

	public static void addFile(FileData fd) {
		falFileData.add(fd);
	}

	public static void removeFile(FileData fd) {
		falFileData.remove(fd);
	}

	public static void moveToFirst() {
		fiCurrentIndex = 0;
	}

	public static FileData getCurrent() {
		if (fiCurrentIndex >= 0 && fiCurrentIndex < falFileData.size())
			return falFileData.get(fiCurrentIndex);
		return null;
	}

	public static void moveToNext() {
		// No bounds check; stepping past either end makes getCurrent return null.
		fiCurrentIndex++;
	}

	public static void moveToPrevious() {
		fiCurrentIndex--;
	}

	public static boolean hasNext() {
		// With 3 items and the cursor at 2, this is false.
		return ((fiCurrentIndex + 1) < falFileData.size());
	}
}
