/*
 * Moves the app's saved filter images from the legacy location into the pictures location.
 * migrateNonScoped works through File directories and migrateScoped through MediaStore image
 * relative paths; each then runs the base class's step of the same name.
 */
package com.mobile.bizo.videofilters;

import android.net.Uri;
import android.provider.MediaStore;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.videolibrary.ActivityController;
import com.mobile.bizo.videolibrary.BaseActivity;

import java.io.File;

/**
 * Class that migrates filter media files to the pictures folder.
 * */
public class MigrationTask extends ActivityController
{
	public MigrationTask(BaseActivity activity)
	{
		super(activity);
	}

	@Override
	protected void migrateNonScoped()
	{
		// These casts require the application to be a FiltersApp.
		File legacyDir = ((FiltersApp)activity.getApplication()).getExternalFiltersDir();
		File picturesDir = ((FiltersApp)activity.getApplication()).getPicturesDir();

		for (FilterGalleryActivity.FilterItem filter : FilterGalleryActivity.loadFilterItems(activity, legacyDir, false))
		{
			FileHelper.migrateMediaNoScoped(activity, picturesDir, filter.uri);
		}

		super.migrateNonScoped();
	}

	@Override
	protected void migrateScoped()
	{
		Uri externalContent = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The trailing % turns the legacy relative path into a prefix pattern that covers
		// everything under it.
		String pattern = ((FiltersApp)activity.getApplication()).getLegacyRelativePath() + "%";
		String newRelativePath = ((FiltersApp)activity.getApplication()).getPicturesRelativePath();
		FileHelper.migrateMediaScoped(activity, externalContent, pattern, newRelativePath);

		super.migrateScoped();
	}
}
