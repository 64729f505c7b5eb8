/*
 * Builds the paths of the save folders and creates each one through folder. The temp folder lives
 * under StorageHelper's work folder, thumbnails in private files, and output in public Movies.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Environment;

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
	 * The saved videos: the public Movies/<app name> folder, where the media store save also puts them.
	 */
	public static File getOutputFolder(Context context) {
		return folder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()))));
	}

	protected static File folder(File dir) {
		// The mkdirs result is ignored: an existing folder is fine, and a folder that could not be
		// made is still returned, so writes there fail later.
		dir.mkdirs();
		return dir;
	}
}
