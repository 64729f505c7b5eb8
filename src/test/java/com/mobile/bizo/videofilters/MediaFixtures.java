/*
 * Creates synthetic test media with ffmpeg's lavfi test sources and reads sizes and durations back
 * with ffprobe. Every call goes through run, which starts the tool as a child process and returns
 * its output. Each maker writes a fixed file name into the given directory, so two calls with the
 * same directory overwrite each other's output, which ffmpeg's -y flag allows.
 */
package com.mobile.bizo.videofilters;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Test media made and measured with Debian's ffmpeg/ffprobe.
 */
public class MediaFixtures {

	public static File makeClip(File dir, int width, int height, int seconds) throws Exception {
		File clip = new File(dir, "clip.mp4");
		// rate=15 gives 15 frames a second, so a 2 s clip has 30 frames.
		run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=15",
				"-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", clip.getAbsolutePath());
		return clip;
	}

	public static File makePhoto(File dir, int width, int height) throws Exception {
		File photo = new File(dir, "photo.jpg");
		// -frames:v 1 stops after one frame, so the JPEG is a single still of the test pattern.
		run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height, "-frames:v", "1", photo.getAbsolutePath());
		return photo;
	}

	/** One second of an 880 Hz tone, in the format the name's extension gives. */
	public static File makeTone(File dir, String name) throws Exception {
		File tone = new File(dir, name);
		run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=880:duration=1", tone.getAbsolutePath());
		return tone;
	}

	/** "WIDTHxHEIGHT" of the first video stream. */
	public static String probeSize(File file) throws Exception {
		// csv=s=x:p=0 prints width and height joined by "x" with no section prefix, e.g. 320x240;
		// trim drops the trailing newline.
		return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=s=x:p=0", file.getAbsolutePath()).trim();
	}

	public static double probeDuration(File file) throws Exception {
		// The container's duration in seconds; parseDouble throws if ffprobe prints nothing.
		return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getAbsolutePath()).trim());
	}

	private static String run(String... command) throws Exception {
		// Stderr is merged into stdout, so ffmpeg's error text ends up in the exception; reading
		// all output before waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException(Arrays.toString(command) + " failed: " + out);
		}
		return out;
	}
}
