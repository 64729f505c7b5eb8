package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a saved video. The extras are put with putVideoExtras.
 */
public class VideoPlayer extends Activity {
	public static final String VIDEO_URI_EXTRA = "videoUri";
	public static final String SAVED_TO_GALLERY_EXTRA = "savedToGallery";
	public static final String THUMB_PATH_EXTRA = "thumbPath";

	protected VideoView videoView;

	public static void putVideoExtras(Intent intent, Uri videoUri, boolean savedToGallery, String thumbPath) {
		intent.putExtra(VIDEO_URI_EXTRA, videoUri);
		intent.putExtra(SAVED_TO_GALLERY_EXTRA, savedToGallery);
		intent.putExtra(THUMB_PATH_EXTRA, thumbPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getParcelableExtra(VIDEO_URI_EXTRA);
		if(uri == null) {
			finish();
			return;
		}
		videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		setContentView(videoView);
		videoView.setVideoURI(uri);
		videoView.start();
	}
}
