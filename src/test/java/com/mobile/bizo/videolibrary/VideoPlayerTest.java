/*
 * Builds the player intent from VideoLibraryApp and adds a content URI, a flag and a thumbnail
 * path through putVideoExtras. It then checks that VideoPlayer hands that URI to its VideoView and
 * starts playback by the time setup() returns.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	@Test
	public void playsTheSavedVideoFromTheExtras() {
		VideoLibraryApp app = (VideoLibraryApp) RuntimeEnvironment.getApplication();
		Intent intent = app.createVideoPlayerIntent();
		Uri uri = Uri.parse("content://media/external_primary/video/media/1");
		VideoPlayer.putVideoExtras(intent, uri, true, "/thumbs/video_1.jpg");

		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		ShadowVideoView view = shadowOf(player.videoView);
		assertEquals(uri.toString(), view.getVideoURIString());
		// ShadowVideoView records calls rather than decoding, so START means start() was called,
		// not that frames played.
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
	}
}
