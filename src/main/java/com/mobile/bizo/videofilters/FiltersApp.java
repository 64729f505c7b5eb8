/*
 * Configures the video library's app for this product. It names the gallery folder, resolves the
 * folders where saved media go, supplies the ad unit ids and editor screens, and lazily keeps one
 * EntryDatabase. Each folder getter builds a File under its root and passes it through makeDir, so
 * callers always get a path whose directories were just requested to exist.
 */
package com.mobile.bizo.videofilters;

import android.content.Intent;
import android.os.Environment;

import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.io.File;

public class FiltersApp extends VideoLibraryApp {
	protected static final String GALLERY_FOLDER_NAME = "VideoFilters";

	public String getGalleryFolderName() {
		return GALLERY_FOLDER_NAME;
	}

	/**
	 * Where saved photos went before the move to the pictures folder, as a MediaStore relative path.
	 */
	public String getLegacyRelativePath() {
		// With GALLERY_FOLDER_NAME this yields "VideoFilters/": a path relative to the storage
		// root, with the trailing slash that MediaStore relative paths use.
		return getGalleryFolderName() + "/";
	}

	public String getPicturesRelativePath() {
		// With the standard "Pictures" constant this yields "Pictures/VideoFilters/".
		return Environment.DIRECTORY_PICTURES + "/" + getGalleryFolderName() + "/";
	}

	/**
	 * The legacy folder of saved photos, at the root of the external storage.
	 */
	public File getExternalFiltersDir() {
		return makeDir(new File(Environment.getExternalStorageDirectory(), getGalleryFolderName()));
	}

	public File getPicturesDir() {
		return makeDir(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getGalleryFolderName()));
	}

	public File getGalleryFolder() {
		return getPicturesDir();
	}

	/**
	 * The app's own folder, used when the gallery can't be written.
	 */
	public File getInternalFiltersDir() {
		return makeDir(new File(getFilesDir(), "filters"));
	}

	public File getAppFolder() {
		return getInternalFiltersDir();
	}

	protected static File makeDir(File dir) {
		// The boolean from mkdirs is dropped, including when the folder already exists, so a
		// failed creation shows only when the caller writes into dir.
		dir.mkdirs();
		return dir;
	}

	public String getFirstAdUnitId() {
		return getString(R.string.first_ad_unit_id);
	}

	public String getSecondAdUnitId() {
		return getString(R.string.second_ad_unit_id);
	}

	public Intent createEditorIntent() {
		return new Intent(this, FilterActivity.class);
	}

	private EntryDatabase entryDatabase;

	/**
	 * Synchronized so that two threads making the first call share one EntryDatabase rather than
	 * each building its own.
	 */
	public synchronized EntryDatabase getEntryDatabase() {
		if (entryDatabase == null) {
			entryDatabase = new EntryDatabase(this);
		}
		return entryDatabase;
	}

	/**
	 * Opens the advanced filter screen, with a timeline of filters.
	 */
	public Intent createAdvancedIntent() {
		return new Intent(this, FilterAdvancedActivity.class);
	}
}
