/*
 * Copies a content or file uri into a fixed file in destDir on a background thread, then asks
 * FFmpegManager for the copy's media info and builds a CopyVideoResult from it. Every path through
 * performCopy, or the exception handler around it, leaves a LoadResult in taskResult, which
 * onPostExecute hands to the callback on the UI thread; onCancelled reports cancellation instead.
 * A callback attached late through setCallback gets the stored result directly.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.CallbackTask;
import com.mobile.bizo.key.LoadResult;
import com.mobile.bizo.key.TaskCallback;
import com.mobile.bizo.key.TaskResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Copies a picked video into the app's folder off the UI thread and reads its duration, rotation,
 * size and frame rate with ffmpeg. The outcome is a LoadResult holding the CopyVideoResult, handed
 * to the callback; it fails when the uri can't be read or ffmpeg finds no video in it.
 */
public class CopyVideoTask extends AsyncTask<Void, Integer, Void> implements CallbackTask {
	protected static final String TAG = "CopyVideoTask";
	/**
	 * Fixed name, so each copy replaces the one before it in destDir.
	 */
	protected static final String COPY_FILE_NAME = "copiedVideo.mp4";

	protected final Activity activity;
	protected final String title;
	protected Uri uri;
	protected final File destDir;
	protected TaskResult taskResult;
	protected TaskCallback callback;

	public CopyVideoTask(Activity activity, String title, Uri uri, File destDir) {
		this.activity = activity;
		this.title = title;
		this.uri = uri;
		this.destDir = destDir;
	}

	@Override
	public void start() {
		execute();
	}

	/**
	 * A callback set after the copy finished gets its result at once.
	 */
	@Override
	public void setCallback(TaskCallback callback) {
		this.callback = callback;
		if (callback != null) {
			if (taskResult != null && getStatus() == Status.FINISHED) {
				callback.onFinished(taskResult);
			} else {
				// A callback joining a running task starts at zero progress under the task's
				// title.
				callback.onProgress(title, 0);
			}
		}
	}

	@Override
	public void cancelTask(boolean interrupt) {
		cancel(interrupt);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			performCopy();
		} catch (Exception e) {
			Log.e(TAG, "copy failed", e);
			// Any unexpected error ends as a failed LoadResult, the same form as the failures
			// performCopy sets itself, so the callback always has a result.
			taskResult = new LoadResult(true, false, e.toString());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		if (callback != null) {
			// AsyncTask runs this on the UI thread, after doInBackground has set taskResult.
			callback.onFinished(taskResult);
		}
	}

	@Override
	protected void onCancelled(Void param) {
		if (callback != null) {
			callback.onCancelled();
		}
	}

	/**
	 * Copies uri to destDir, reads its media info and leaves the outcome in taskResult.
	 */
	protected void performCopy() {
		File videoFile = new File(destDir, COPY_FILE_NAME);
		if (!copyUri(uri, videoFile)) {
			taskResult = new LoadResult(true, false, "can't read " + uri);
			return;
		}
		FFmpegManager.initialize(activity);
		FFmpegManager.CommandResult infoResult = FFmpegManager.getMediaInfo(activity, videoFile.getAbsolutePath());
		// Data is read only on SUCCESS; a failed run leaves info null and falls into the failure
		// branch below.
		FFmpegManager.MediaInfo info = infoResult.getStatus() == FFmpegManager.FFmpegResult.SUCCESS ? (FFmpegManager.MediaInfo) infoResult.getData() : null;
		if (info == null || info.videoStream == null) {
			// The copy is removed so no unusable file is left behind.
			videoFile.delete();
			taskResult = new LoadResult(true, false, "no video in " + uri + ": " + infoResult.log);
			return;
		}
		// Seconds to milliseconds, rounded: 12.3456 s gives 12346 ms; an unknown duration gives 0.
		int durationMs = info.duration != null ? Math.round(info.duration * 1000) : 0;
		FFmpegManager.VideoStream stream = info.videoStream;
		// Frame rate is rounded to an int, so 29.97 fps becomes 30.
		CopyVideoResult result = createResult(videoFile, title, durationMs, stream.rotation, new Point(stream.width, stream.height), Math.round(stream.fps));
		taskResult = new LoadResult(true, true, null);
		taskResult.setData(result);
	}

	/**
	 * False when the uri can't be opened or read. A uri naming the destination itself is kept as
	 * it is.
	 */
	protected boolean copyUri(Uri source, File dest) {
		if (source == null) {
			return false;
		}
		String sourcePath = "file".equals(source.getScheme()) ? source.getPath() : null;
		// Copying a file onto itself would truncate it when the output stream opens before
		// anything is read, so the existing file is used as it is.
		if (sourcePath != null && new File(sourcePath).getAbsoluteFile().equals(dest.getAbsoluteFile())) {
			return dest.isFile();
		}
		destDir.mkdirs();
		try (InputStream in = activity.getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(dest)) {
			if (in == null) {
				return false;
			}
			FileHelper.pipeStreams(in, out);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "can't copy " + source, e);
			// Removes a partly written copy.
			dest.delete();
			return false;
		}
	}

	/**
	 * Hook for subclasses that return a richer result.
	 */
	protected CopyVideoResult createResult(File videoFile, String name, int durationMs, Float rotation, Point resolution, int fps) {
		return new CopyVideoResult(videoFile, name, durationMs, rotation, resolution, fps);
	}

	/**
	 * The copied video with what ffmpeg read from it: duration in ms, rotation in degrees
	 * clockwise, coded size and frame rate.
	 */
	public static class CopyVideoResult implements Serializable {
		public final File videoFile;
		public final String name;
		public final int durationMs;
		public final Float rotation;
		public final int resolutionX;
		public final int resolutionY;
		public final int fps;

		public CopyVideoResult(File videoFile, String name, int durationMs, Float rotation, Point resolution, int fps) {
			this.videoFile = videoFile;
			this.name = name;
			this.durationMs = durationMs;
			this.rotation = rotation;
			// A null resolution is stored as 0 by 0.
			this.resolutionX = resolution != null ? resolution.x : 0;
			this.resolutionY = resolution != null ? resolution.y : 0;
			this.fps = fps;
		}
	}
}
