package com.mobile.bizo.videofilters;

import android.content.Intent;

import com.mobile.bizo.videolibrary.VideoLibraryApp;
import com.mobile.bizo.videolibrary.VideoPlayer;

public class FiltersApp extends VideoLibraryApp {

	public Intent createVideoPlayerIntent() {
		return new Intent(this, VideoPlayer.class);
	}
}
