package com.mobile.bizo.videofilters;

import android.content.Intent;

import com.mobile.bizo.videolibrary.VideoLibraryApp;
import com.mobile.bizo.videolibrary.VideoPlayer;

public class FiltersApp extends VideoLibraryApp {
	private EntryDatabase entryDatabase;

	public synchronized EntryDatabase getEntryDatabase() {
		if (entryDatabase == null) {
			entryDatabase = new EntryDatabase(this);
		}
		return entryDatabase;
	}

	public Intent createVideoPlayerIntent() {
		return new Intent(this, VideoPlayer.class);
	}
}
