/*
 * Runs VideoFilterCommands' builders on MediaFixtures media in a per-test temporary folder and
 * checks the output with ffprobe. It covers thumbnails, EXIF-aware scaling, image sequences, frame
 * extraction at a chosen interval, failure on a missing input, and cancelling through
 * FFmpegManager's shared session list. Every builder returns a CommandResult whose status, exit
 * code and log the assertions read. The log is passed as the assertion message, so a failure shows
 * ffmpeg's output.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.media.ExifInterface;

import org.robolectric.RuntimeEnvironment;

import com.mobile.bizo.videolibrary.FFmpegManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoFilterCommandsTest {
	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the fixed
	 * fixture names can't clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private File clip;
	private File photo;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		clip = MediaFixtures.makeClip(tmp.getRoot(), 320, 240, 2);
		// A 2:1 photo, so the scale test can tell rotated output from unrotated output.
		photo = MediaFixtures.makePhoto(tmp.getRoot(), 400, 200);
	}

	@Test
	public void thumbnailCommandWritesFrameOfAskedSize() throws Exception {
		File thumb = new File(tmp.getRoot(), "thumb.jpg");
		// 160 and 120 are the asked size the probe checks; the clip is 320x240, so the frame comes
		// out at half size.
		FFmpegManager.CommandResult result = VideoFilterCommands.buildThumbnailCommand(context, clip.getAbsolutePath(), 1f, 160, 120, thumb.getAbsolutePath(), false, null);

		assertEquals(result.log, FFmpegManager.FFmpegResult.SUCCESS, result.getStatus());
		assertEquals(0, result.exitCode);
		assertEquals("160x120", MediaFixtures.probeSize(thumb));
	}

	@Test
	public void scaleWithExifRotationThenImageSequenceMakesVideo() throws Exception {
		// 400x200 into 160x160: factor 0.4 gives 160x80; the 90 degree EXIF rotation turns it to 80x160,
		// once: ffmpeg doesn't turn the photo by its EXIF too.
		ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
		// The orientation tag is written into the file itself, so ffmpeg could see it; the same
		// value is also passed to buildScaleCommand.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		File scaled = new File(tmp.getRoot(), "scaled.jpg");
		FFmpegManager.CommandResult scale = VideoFilterCommands.buildScaleCommand(context, photo.getAbsolutePath(), scaled.getAbsolutePath(),
				ExifInterface.ORIENTATION_ROTATE_90, new Point(160, 160), null);
		assertEquals(scale.log, FFmpegManager.FFmpegResult.SUCCESS, scale.getStatus());
		assertEquals("80x160", MediaFixtures.probeSize(scaled));

		// As FilterCopyVideoTask calls it: 5 fps for 3 s.
		File video = new File(tmp.getRoot(), "video.mp4");
		// A 3 s video at 5 fps from one still needs 15 frames.
		FFmpegManager.CommandResult sequence = VideoFilterCommands.buildImageSequenceCommand(context, scaled.getAbsolutePath(), video.getAbsolutePath(), 5, 3, null);
		assertEquals(sequence.log, FFmpegManager.FFmpegResult.SUCCESS, sequence.getStatus());
		assertEquals("80x160", MediaFixtures.probeSize(video));
		// 0.25 s of slack is a little more than one frame at 5 fps (0.2 s).
		assertEquals(3.0, MediaFixtures.probeDuration(video), 0.25);
	}

	@Test
	public void videoFilterCommandKeepsFramesAtTheOutputDuration() throws Exception {
		// The clip has 15 frames a second for 2 s; 0.125 s per output frame over 0.0625 s per input
		// frame keeps every second one.
		File frames = tmp.newFolder("frames");
		FFmpegManager.CommandResult result = VideoFilterCommands.buildVideoFilterCommand(context, clip.getAbsolutePath(), null, null,
				0.0625f, 0.125f, -1, -1, frames, "f%03d.jpg", false, null);
		assertEquals(result.log, FFmpegManager.FFmpegResult.SUCCESS, result.getStatus());
		// 30 input frames in 2 s with every second one kept gives 15 files, numbered from f001.jpg
		// by the pattern.
		assertEquals(15, frames.list().length);
	}

	@Test
	public void commandOnMissingInputReportsFailure() {
		File missing = new File(tmp.getRoot(), "missing.mp4");
		File thumb = new File(tmp.getRoot(), "thumb.jpg");
		// Failure must come back as a result, not an exception; the log carries ffmpeg's "No such
		// file" text and no output file is left behind.
		FFmpegManager.CommandResult result = VideoFilterCommands.buildThumbnailCommand(context, missing.getAbsolutePath(), 0f, -1, -1, thumb.getAbsolutePath(), false, null);

		assertEquals(FFmpegManager.FFmpegResult.FAILURE, result.getStatus());
		assertTrue(result.exitCode != 0);
		assertTrue(result.log, result.log.contains("No such file"));
		assertTrue(!thumb.exists());
	}

	@Test
	public void cancelAllStopsRunningCommand() throws Exception {
		final File video = new File(tmp.getRoot(), "long.mp4");
		final FFmpegManager.CommandResult[] result = new FFmpegManager.CommandResult[1];
		// 3600 s of frames keeps ffmpeg busy long enough to be cancelled; the one-element array
		// lets the lambda hand its result back, since a lambda can't assign a local variable.
		Thread worker = new Thread(() -> result[0] = VideoFilterCommands.buildImageSequenceCommand(context, photo.getAbsolutePath(), video.getAbsolutePath(), 5, 3600, null));
		worker.start();
		// Waits up to about 2 s for the worker's command to register in activeSessions before
		// cancelling.
		for (int i = 0; i < 200 && FFmpegManager.activeSessions.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// As SaveVideoTask.cancelTask does it.
		FFmpegManager.cancelling = true;
		try {
			// Holding the shared list's lock keeps the session from leaving between the size check
			// and cancelAll.
			synchronized (FFmpegManager.activeSessions) {
				assertEquals(1, FFmpegManager.activeSessions.size());
				FFmpegManager.cancelAll(context);
			}
			// join waits at most 10 s; if the worker hasn't finished by then, result[0] is still
			// null and the next line throws a NullPointerException.
			worker.join(10000);
			assertEquals(FFmpegManager.FFmpegResult.CANCELLED, result[0].getStatus());
			assertTrue(FFmpegManager.activeSessions.isEmpty());
		} finally {
			// cancelling is static, so it is reset in finally; otherwise later tests would run
			// with it still set.
			FFmpegManager.cancelling = false;
		}
	}
}
