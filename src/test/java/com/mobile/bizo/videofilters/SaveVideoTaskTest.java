/*
 * Runs SaveVideoTask and SaveVideoPhotoTask on real media made by the system's ffmpeg in the app's
 * cache directory. The tests cover music looping and mixing, the muxed streams, MediaStore
 * publishing through Robolectric's content resolver shadow, and the photo path. setUp makes a 3 s
 * clip with a 440 Hz tone before every test, and the music is an 880 Hz tone, so the two sources
 * can be told apart by frequency. The last test drives FilterActivity's save flow until the encode
 * fails, pumping the main looper so the task's outcome reaches the UI.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.net.Uri;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;

import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.StorageFolders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveVideoTaskTest {
	private FiltersApp app;
	private File clip;

	@Before
	public void setUp() throws Exception {
		app = (FiltersApp) RuntimeEnvironment.getApplication();
		// 3 s clip with a tone, as the camera would record it
		clip = ffmpeg("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3",
				"-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
	}

	/**
	 * The output path must come last on ffmpeg's command line, so it is appended after args.
	 * inheritIO sends ffmpeg's messages to the console, and a non-zero exit fails the test at
	 * once.
	 */
	private File ffmpeg(String name, String... args) throws Exception {
		File out = new File(app.getCacheDir(), name);
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
		cmd.addAll(Arrays.asList(args));
		cmd.add(out.getAbsolutePath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return out;
	}

	/**
	 * Returns ffprobe's values one per line, trimmed, e.g. "video\naudio" for stream=codec_type on
	 * a file with a video stream then an audio stream. The exit code isn't checked; a failed probe
	 * returns an empty string, which parseDouble rejects.
	 */
	private static String probe(File file, String entries) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
				file.getAbsolutePath()).start();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line; (line = r.readLine()) != null; ) {
				sb.append(line.trim()).append('\n');
			}
		}
		p.waitFor();
		return sb.toString().trim();
	}

	/**
	 * Every task gets the 160x120 size of setUp's clip and a 3 s timeline matching its length.
	 */
	private SaveVideoTask task(File source) {
		return new SaveVideoTask(app, source, new FilterActivity.VideoInfo(160, 120, 0), new FilterTimeline(3f), new FilterRenderer());
	}

	@Test
	public void audioIsMixedWithLoopedMusicConvertedAndMuxed() throws Exception {
		File music = MediaFixtures.makeTone(app.getCacheDir(), "music.m4a");
		SaveVideoTask t = task(clip);
		t.setMusicFile(music);

		// 1 s of music is looped up to the 3 s the clip lasts
		File looped = t.extractMusicTrack(music, 3f);
		assertEquals(3.0, Double.parseDouble(probe(looped, "format=duration")), 0.2);

		// With music set and null arguments, prepareAudioTrack still produces convertedAudio, and
		// its length follows the clip's 3 s, not the music's 1 s.
		t.prepareAudioTrack(null, null);
		assertNotNull(t.convertedAudio);
		assertEquals(3.0, Double.parseDouble(probe(t.convertedAudio, "format=duration")), 0.2);

		// the encoder's output has no audio; the mux puts the prepared track into it
		File silent = ffmpeg("silent.mp4", "-i", clip.getAbsolutePath(), "-an", "-c:v", "copy");
		File muxed = new File(app.getCacheDir(), "muxed.mp4");
		// The mux is checked first by its result status; ffprobe then lists the streams in order,
		// video before audio.
		assertEquals(FFmpegManager.FFmpegResult.SUCCESS, VideoFilterCommands.buildMuxCommand(app, silent, t.convertedAudio, 0,
				true, muxed.getAbsolutePath(), null).getStatus());
		assertEquals("video\naudio", probe(muxed, "stream=codec_type"));
	}

	/** The tone's frequency, from the zero crossings of its mono 8 kHz samples. */
	private static double toneFrequency(File audio) throws Exception {
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", audio.getAbsolutePath(), "-ac", "1", "-ar", "8000",
				"-f", "s16le", "-").start();
		byte[] pcm = p.getInputStream().readAllBytes();
		p.waitFor();
		int crossings = 0;
		for (int i = 2; i + 1 < pcm.length; i += 2) {
			// Each sample is built from a low byte masked against sign extension and a signed high
			// byte, then compared in sign with the sample before it; the loop bound skips an odd
			// trailing byte.
			if ((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff)) >= 0 != (short) ((pcm[i - 1] << 8) | (pcm[i - 2] & 0xff)) >= 0) crossings++;
		}
		return crossings / 2.0 / (pcm.length / 2 / 8000.0);
	}

	@Test
	public void savedAudioIsTheClipsSoundOrTheMusicAlone() throws Exception {
		SaveVideoTask withSound = task(clip);
		withSound.prepareAudioTrack(null, null);
		// A clip with sound and no music keeps its own 440 Hz tone; the 20 Hz tolerance covers
		// crossings lost at the edges and through AAC encoding.
		assertEquals(440, toneFrequency(withSound.convertedAudio), 20);

		// The same clip without audio, so the music's 880 Hz is the only source; this tells "music
		// alone" apart from a mix or from the clip's own sound.
		File silent = ffmpeg("silent.mp4", "-i", clip.getAbsolutePath(), "-an", "-c:v", "copy");
		SaveVideoTask withMusic = task(silent);
		withMusic.setMusicFile(MediaFixtures.makeTone(app.getCacheDir(), "music.m4a"));
		withMusic.prepareAudioTrack(null, null);
		assertNotNull(withMusic.convertedAudio);
		assertEquals(880, toneFrequency(withMusic.convertedAudio), 20);
	}

	@Test
	public void publishingGivesUriAndThumbnail() throws Exception {
		// the media store item the test's first insert makes, and the bytes written into it
		Uri item = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
		ByteArrayOutputStream published = new ByteArrayOutputStream();
		// The shadow hands this stream to whatever writes to the item's URI, so published.size()
		// can be compared with the clip's byte count.
		shadowOf(app.getContentResolver()).registerOutputStream(item, published);
		long size = clip.length();

		SaveVideoTask t = task(clip);
		// createOutputFiles picks names in the output and thumbnail folders; saveOutputScoped
		// copies into MediaStore and, as the last assertion shows, removes the source clip.
		t.saveOutputScoped(clip, t.createOutputFiles(StorageFolders.getOutputFolder(app), StorageFolders.getThumbnailFolder(app)));

		SaveVideoTask.SaveResult res = (SaveVideoTask.SaveResult) t.result.getResult();
		assertTrue(t.result.isSuccessful());
		assertFalse(res.usedFallback);
		assertEquals(item, res.uri);
		assertEquals(size, published.size());
		// no device decoder gives a frame here, so the default thumbnail is written
		assertTrue(res.thumbFile.getName().endsWith(".jpg") && res.thumbFile.length() > 0);
		assertFalse(clip.exists());
	}

	@Test
	public void photoTaskExtractsFrameToGallery() throws Exception {
		SaveVideoPhotoTask t = new SaveVideoPhotoTask(app, clip, new FilterActivity.VideoInfo(160, 120, 0),
				new FilterTimeline(3f), new FilterRenderer(), 1500);
		// saveOutputLegacy with a null second argument writes into the gallery folder as a plain
		// file, so the result's URI has a path that new File can open.
		t.saveOutputLegacy(clip, null);

		SaveVideoPhotoTask.PhotoResult res = (SaveVideoPhotoTask.PhotoResult) t.result.getResult();
		File photo = new File(res.uri.getPath());
		assertEquals(app.getGalleryFolder(), photo.getParentFile());
		assertTrue(photo.getName().matches("photo_.*\\.jpg") && photo.length() > 0);
		// The codec name confirms the content really is JPEG, not only named .jpg.
		assertEquals("mjpeg", probe(photo, "stream=codec_name"));
		assertFalse(res.usedFallback);
		assertFalse(clip.exists());
	}

	@Test
	public void failedEncodeMakesFilterActivityShowFailureMessage() throws Exception {
		// Robolectric's metadata retriever reads no real files; registering width and height lets
		// readVideoInfo get 160x120 from the clip path.
		ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
		ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
		FilterActivity activity = Robolectric.buildActivity(FilterActivity.class,
				new Intent().putExtra("source_video_filepath", clip.getAbsolutePath())).setup().get();
		// what surfaceCreated reads on a device; the render thread's GL is not needed to save
		activity.videoInfo = activity.readVideoInfo(clip.getAbsolutePath());
		// isSaveRunning is static state, so it is checked right after the start and then polled.
		activity.startSaveTask();
		assertTrue(FilterActivity.isSaveRunning());
		// no device extractor or codec reads the clip here, so the encode fails
		for (int i = 0; i < 300 && FilterActivity.isSaveRunning(); i++) {
			// Each of up to 300 rounds gives the worker 10 ms of real time and the main looper 20
			// ms for posted callbacks, so the wait ends after about 3 s of wall time instead of
			// hanging.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The failure toast and finishing both happen on the main thread, which is why the looper
		// had to be idled.
		assertEquals(app.getString(R.string.failed_creating_save_message), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
