/*
 * Gives the private work folder that StorageFolders builds its temp folder under; mkdirs leaves an
 * existing folder as it is.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import java.io.File;

/**
 * Where the editor keeps its working files.
 */
public class StorageHelper {

	/**
	 * The app's private work folder, made when missing.
	 */
	public static File getWorkDir(Context context) {
		File dir = new File(context.getFilesDir(), "work");
		dir.mkdirs();
		return dir;
	}
}
