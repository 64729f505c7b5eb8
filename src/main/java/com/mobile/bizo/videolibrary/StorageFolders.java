package com.mobile.bizo.videolibrary;

import android.content.Context;

import java.io.File;

/**
 * The folders a save writes to, each made when missing.
 */
public class StorageFolders {

	/**
	 * Intermediate files of a save (audio tracks, lists), in the work folder.
	 */
	public static File getTempFolder(Context context) {
		return folder(new File(StorageHelper.getWorkDir(context), "temp"));
	}

	/**
	 * Thumbnails of the saved videos.
	 */
	public static File getThumbnailFolder(Context context) {
		return folder(new File(context.getFilesDir(), "thumbnails"));
	}

	/**
	 * The saved videos.
	 */
	public static File getOutputFolder(Context context) {
		return folder(new File(context.getFilesDir(), "output"));
	}

	protected static File folder(File dir) {
		dir.mkdirs();
		return dir;
	}
}
