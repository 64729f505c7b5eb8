package com.mobile.bizo.videofilters;

import com.mobile.bizo.videolibrary.VideoLibraryApp;

public class FiltersApp extends VideoLibraryApp {
	private EntryDatabase entryDatabase;

	public synchronized EntryDatabase getEntryDatabase() {
		if (entryDatabase == null) {
			entryDatabase = new EntryDatabase(this);
		}
		return entryDatabase;
	}
}
