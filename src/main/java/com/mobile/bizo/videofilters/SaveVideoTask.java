/*
 * Exports a filtered video in the background. doInBackground first widens the timeline range to at
 * least one second. When a music file is set, it starts an audio thread, and meanwhile
 * VideoFilterEditor renders the filtered frames into an app-internal file. Once rendering
 * succeeds, it waits for the audio thread, muxes the converted audio in with FFmpeg, then
 * publishes the file: through the media store on Android 10 and later, or by a file copy on older
 * releases. The outcome is kept in the result field, which setCallback and onPostExecute hand to
 * the callback. cancelTask stops both the editor and the FFmpeg sessions, and the setters are read
 * on the background thread, so they belong before start.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.CallbackTask;
import com.mobile.bizo.key.TaskCallback;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.videolibrary.EditorCleanService;
import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.SaveInternalVideoTask;
import com.mobile.bizo.videolibrary.StorageFolders;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;

public class SaveVideoTask extends AsyncTask<Void, Integer, Void> implements CallbackTask {
	
	protected static final String TAG = "SaveVideoTask";
	
	/**
	 * Shortest exported segment in seconds; doInBackground widens shorter trims to this length.
	 */
	protected static final float MIN_SEGMENT_SEC = 1f;
	
	/**
	 * Unchecked error for audio steps. extractMusicTrack catches it to retry from a copy, and
	 * mixAudioTracks catches any exception, so a failure leaves the export without music rather
	 * than aborting it.
	 */
	protected static class AudioException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public AudioException(String message) {
			super(message);
		}
		
		public AudioException(Throwable throwable) {
			super(throwable);
		}
		
	}

    /**
     * Payload placed in the TaskResult on success: the published URI, whether the app-internal
     * file had to be kept instead, and the thumbnail path.
     */
    public static class SaveResult {
        public final Uri uri;
        /**
         * True when publishing failed and uri points at the internal rendered file; in that case
         * no thumbnail is written.
         */
        public final boolean usedFallback;
        public final File thumbFile; // filepath to thumb of the video

        public SaveResult(Uri uri, boolean usedFallback, File thumbFile) {
            this.uri = uri;
            this.usedFallback = usedFallback;
            this.thumbFile = thumbFile;
        }
    }
	
	protected Context context;
	protected File sourceVideo;
	protected FilterActivity.VideoInfo videoInfo;
	
	protected TaskCallback callback;
	/**
	 * Outcome delivered to the callback; set by encodeVideo on failure or cancellation and by the
	 * save methods otherwise.
	 */
	protected TaskResult result;
	protected boolean running;
	
	protected String notificationTitle;
	
	protected FilterTimeline timeline;
	protected FilterRenderer filterRenderer;
	protected Integer overlayResId;
	
	protected Runnable preStartAction;
	
	/**
	 * Passed to VideoFilterEditor.editVideo as is, including null.
	 */
	protected Long numPixels;
	protected File musicFile;
	/**
	 * Sample rate of every WAV extracted here; static, so a change affects all instances.
	 */
	protected static int sampleRate = 16000;
	/**
	 * Last progress time reported while extracting music, read by buildMusicTrack as the music
	 * length in the same unit as the requested length.
	 */
	protected float musicProgress;
	protected Thread audioThread;
	/**
	 * Set by prepareAudioTrack only when conversion succeeds; doInBackground reads it after
	 * joining audioThread and skips muxing while it is null.
	 */
	protected File convertedAudio;
	/**
	 * Passed to editVideo and set by cancelTask, so a cancel reaches the frame rendering as well
	 * as FFmpeg.
	 */
	protected VideoFilterEditor.CancellationToken cancellationToken;
	
	public SaveVideoTask(Context context, File sourceVideo, FilterActivity.VideoInfo videoInfo, FilterTimeline timeline, FilterRenderer filterRenderer) {
		this.context = context;
		this.sourceVideo = sourceVideo;
		this.videoInfo = videoInfo;
		this.timeline = timeline;
		this.filterRenderer = filterRenderer;
		
		// Title sent with every progress report to the callback.
		notificationTitle = context.getString(R.string.videofilter_save_export_title);
	}
	
	public void setNumPixels(Long numPixels) {
		this.numPixels = numPixels;
	}
	
	public void setMusicFile(File musicFile) {
		this.musicFile = musicFile;
	}
	
	public void setPreStartAction(Runnable action) {
		this.preStartAction = action;
	}

	public void setOverlayResId(Integer resId) {
		this.overlayResId = resId;
	}
	
	protected FiltersApp getApp() {
		return (FiltersApp) context.getApplicationContext();
	}
	
	/**
	 * Goes to logcat and to the app logger, so the line also appears in the app's own log.
	 */
	protected void logInfo(String text) {
		Log.i(TAG, text);
		getApp().getLogger().log(TAG + ": " + text);
	}
	
	protected void logError(String text, Throwable throwable) {
		Log.e(TAG, text, throwable);
		getApp().getLogger().log(throwable);
	}
	
	/**
	 * When false, no original audio is extracted and only the music track, if any, is used.
	 */
	protected boolean hasAudio = true;
	
	protected String createTimestamp() {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US);
		return dateFormat.format(date).replace(':', '.');
	}
	
	/**
	 * Formats one entry of an FFmpeg concat-demuxer list, one file per line.
	 */
	protected String buildConcatLine(String filePath) {
		return "file '" + filePath + "'\n";
	}
	
	/**
	 * Copies the bundled default_thumb resource into thumbFile in 10 KB chunks, for when no frame
	 * could be grabbed from the video. Returns false and logs on any failure.
	 */
	protected boolean writeDefaultThumb(File thumbFile) {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[10240];
			is = context.getResources().openRawResource(R.drawable.default_thumb);
			os = new FileOutputStream(thumbFile);
			int bytesRead;
			while ((bytesRead = is.read(buffer)) > 0) {
				os.write(buffer, 0, bytesRead);
			}
	        return true;
		} catch(Exception e) {
			logError("Exception while creating default thumb", e);
		} finally {
			try {
				is.close();
			} catch(Exception e) {}
			try {
				os.close();
			} catch(Exception e) {}
		}
		return false;
	}
	
	/**
	 * Writes musicList.txt naming audioFile loopCount times, so concatenating it plays the file
	 * back to back; e.g. loopCount 3 gives three identical lines. Returns null if writing fails.
	 */
	protected File writeMusicList(File workingDir, File audioFile, int loopCount) {
		File musicList = new File(workingDir, "musicList.txt");
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(musicList));
			for(int i = 0; i < loopCount; i++) {
				bw.write(buildConcatLine(audioFile.getAbsolutePath()));
			}
			bw.flush();
		} catch(IOException e) {
			Log.e("EditorTask", "making music list file has failed", e);
			return null;
		} finally {
			try {
				bw.close();
			} catch(Exception e) {}
		}
		return musicList;
	}
	
	/**
	 * Extracts the original audio of the given range, mixes in the music and converts the result for muxing.
	 */
	protected void prepareAudioTrack(Float startTime, Float endTime) {
		// Clears the shared cancel flag left by an earlier cancel before issuing new FFmpeg
		// commands.
		FFmpegManager.cancelling = false;
		FFmpegManager.initialize(context);
		
		// A null start means the beginning of the source.
		float start = 0f;
		if(startTime != null) {
			start = startTime.floatValue();
		}
		float end;
		if(endTime != null) {
			end = endTime.floatValue();
		} else {
			// With no end bound the source duration is probed; without a video stream or duration
			// the method returns and convertedAudio stays null, so no audio is muxed.
			FFmpegManager.CommandResult extractInfoResult = FFmpegManager.getMediaInfo(context, sourceVideo.getAbsolutePath());
			if(extractInfoResult.getStatus() == FFmpegManager.FFmpegResult.SUCCESS) {
				FFmpegManager.MediaInfo mediaInfo = (FFmpegManager.MediaInfo) extractInfoResult.getData();
				if(mediaInfo != null) {
					if((mediaInfo.videoStream != null) && (mediaInfo.duration != null)) {
						end = mediaInfo.duration.floatValue();
					} else {
						return;
					}
				} else {
					return;
				}
			} else {
				return;
			}
		}
		// E.g. a trim from 4.4 to 5.4 gives a duration of 1.0 second, used for both the original
		// audio and the music.
		float duration = end - start;
		File audioFile = extractAudio(sourceVideo.getAbsolutePath(), start, duration);
		// extractAudio may return null; mixAudioTracks then falls back to music alone.
		audioFile = mixAudioTracks(audioFile, duration);
		if (audioFile != null) {
			// Converts the WAV into an MP4 audio file for muxing; on failure convertedAudio is not
			// assigned, so muxing is skipped.
			File convertedFile = new File(StorageFolders.getTempFolder(context), "convertedAudio.mp4");
			FFmpegManager.CommandResult convertResult = FFmpegManager.convertAudio(context, audioFile.getAbsolutePath(), null, null, convertedFile.getAbsolutePath(), null);
			if (convertResult.getStatus() != FFmpegManager.FFmpegResult.SUCCESS) {
				Log.e("test", "convertAudio failed");
				return;
			}
			convertedAudio = convertedFile;
		}
	}
	
	/**
	 * Hook for subclasses to transform the extracted audio; here it returns the input as is.
	 */
	protected File prepareAudioInput(File audio) throws AudioException {
		return audio;
	}
	
	/**
	 * Returns whichever of original audio and music exists, or an FFmpeg mix of both in
	 * mixedAudio.wav. Returns null when neither is usable, when mixing fails or when any step
	 * throws.
	 */
	protected File mixAudioTracks(File audio, Float duration) {
		try {
			if(!hasAudio && musicFile == null) {
				return null;
			}
			File music = null;
			if(musicFile != null) {
				music = extractMusicTrack(musicFile, duration);
			}
			if(hasAudio) {
				audio = prepareAudioInput(audio);
				// A path whose file was not produced counts as no audio.
				if(audio != null && !audio.exists()) {
					audio = null;
				}
			} else {
				audio = null;
			}
			if(audio == null && music == null) {
				return null;
			} else if(audio != null && music == null) {
				return audio;
			} else if(audio == null && music != null) {
				return music;
			}
			File mixedFile = new File(StorageFolders.getTempFolder(context), "mixedAudio.wav");
			FFmpegManager.CommandResult mixResult = FFmpegManager.mixAudio(context, audio, music, mixedFile.getAbsolutePath(), null);
			if(mixResult.getStatus() != FFmpegManager.FFmpegResult.SUCCESS) {
				return null;
			}
			return mixedFile;
		} catch(Exception e) {
			logError("processAudio exception", e);
		}
		return null;
	}
	
	protected FFmpegManager.ProgressHandler createProgressListener(float duration) {
		return FFmpegManager.createProgressHandler(new FFmpegManager.ProgressListener() {
			private float accumulated = 0f;
			
			@Override
			public void onProgress(float time, float duration) {
				accumulated = accumulated + time - duration;
			}
		});
	}
	
	/**
	 * Extracts the given range of the source audio to audio.wav at sampleRate; null if hasAudio is
	 * false or FFmpeg fails.
	 */
	protected File extractAudio(String fileName, float startTime, float duration) {
		if(hasAudio) {
			File outAudioFile = getAudioFile();
			
			FFmpegManager.CommandResult extractAudioResult = runAudioExtraction(fileName, startTime, duration, outAudioFile);
			
			Log.i("extractAudio", "extractAudioResult=" + extractAudioResult.getStatus());
			
			if(extractAudioResult.getStatus() != FFmpegManager.FFmpegResult.SUCCESS) {
				Log.e("extractAudio", "extractAudioError, log=" + extractAudioResult.log);
				return null;
			}
			return outAudioFile;
		} else {
			return null;
		}
	}
	
	/**
	 * Overridable step that runs the FFmpeg extraction for the range with a progress handler.
	 */
	protected FFmpegManager.CommandResult runAudioExtraction(String fileName, float startTime, float duration, File outAudioFile) {
		return FFmpegManager.extractAudio(context, fileName, startTime, duration, outAudioFile.getAbsolutePath(), sampleRate, createProgressListener(duration));
	}
	
	/**
	 * Cuts the music to audioLength, retrying once from a temp copy if the first FFmpeg run fails,
	 * then loops it to cover the length. A failed retry, or a source above 20971520 bytes (20
	 * MiB), rethrows the first AudioException.
	 */
	protected File extractMusicTrack(File rawMusic, float audioLength) {
		if(rawMusic == null) {
			return null;
		}
		
		File extractedMusic = null;
		try {
			extractedMusic = extractMusic(rawMusic, audioLength, "extractMusic");
		} catch(AudioException ex) {
			if(rawMusic.length() > 20971520) {
				throw ex;
			}
			//Maybe it will work from copied file
			File copiedFile = new File(StorageFolders.getTempFolder(context), "copiedMusicFile.mp4");
			try {						
				FileHelper.copyFile(rawMusic, copiedFile);
				extractedMusic = extractMusic(copiedFile, audioLength, "extractMusicCopied");
			} catch(Exception e2) {
				throw ex;
			} finally {
				// The temp copy is deleted whether or not the retry worked.
				copiedFile.delete();
			}
		}
		
		if(extractedMusic == null) {
			return null;
		}
		
		File preparedMusic = buildMusicTrack(extractedMusic, audioLength);
		// When the music was looped into a new file, the extracted copy is no longer needed. When
		// it is returned as is, it must not be deleted.
		if(preparedMusic != extractedMusic) {
			extractedMusic.delete();
		}
		
		return preparedMusic;
	}
	
	/**
	 * Writes extractedMusic.wav, requesting audioLength from the start of the file. The handler
	 * records in musicProgress how far FFmpeg got, which buildMusicTrack reads as the real music
	 * length.
	 */
	protected File extractMusic(File rawMusic, float audioLength, String tag) {
		File outMusicFile = new File(StorageFolders.getTempFolder(context), "extractedMusic.wav");
		FFmpegManager.CommandResult extractMusicResult = FFmpegManager.extractAudio(context, rawMusic.getAbsolutePath(), 0, audioLength, outMusicFile.getAbsolutePath(), sampleRate,
				FFmpegManager.createProgressHandler(new FFmpegManager.ProgressListener() {
					@Override
				    public void onProgress(float progressTime, float partDuration) {
						musicProgress = progressTime;
					}
				}));
		if(extractMusicResult.getStatus() != FFmpegManager.FFmpegResult.SUCCESS) {
			Log.e(tag, "extractMusicError, log=" + extractMusicResult.log);
			// Thrown so extractMusicTrack can retry from a copy.
			throw new AudioException("Music extraction failed with exitCode=" + extractMusicResult.exitCode);
		}
		return outMusicFile;
	}
	
	protected File buildMusicTrack(File musicFile, float audioLength) {
		// Under 0.1 of reported progress means extraction produced nothing usable, so no music is
		// added.
		if(musicProgress < 0.1f) {
			//Music preparation failed
			return null;
		}
		// Music ending within 0.1 of the target is used unlooped; e.g. 29.95 of 30 passes.
		if(audioLength - musicProgress < 0.1f) {
			//Music is long enough
			return musicFile;
		}
		// Enough repeats to reach the length: 30 / 12 = 2.5 rounds up to 3 copies, giving 36 of
		// music.
		int loopCount = (int) Math.ceil(audioLength / musicProgress);
		File musicList = writeMusicList(StorageFolders.getTempFolder(context), musicFile, loopCount);
		if(musicList == null) {
			throw new AudioException("Create music list file failed");
		}
		File preparedMusic = new File(StorageFolders.getTempFolder(context), "preparedMusic.wav");
		FFmpegManager.CommandResult mergeMusicResult = FFmpegManager.concatAudio(context, musicList, preparedMusic.getAbsolutePath(), null);
		// The list is removed right after the concat, whether or not it succeeded.
		musicList.delete();
		if(mergeMusicResult.getStatus() != FFmpegManager.FFmpegResult.SUCCESS) {
			throw new AudioException("Music concat failed with exitCode=" + mergeMusicResult.exitCode);
		}
		return preparedMusic;
	}
	
	@Override
	public void start() {
		// Marked running before execute so isRunning is true at once; a fresh token is made for
		// each run.
		running = true;
		cancellationToken = new VideoFilterEditor.CancellationToken();
		execute((Void)null);
	}
	
	public boolean isRunning() {
		return running;
	}
	
	@Override
	public void setCallback(TaskCallback callback) {
		this.callback = callback;
		// A late callback first gets a zero progress report, then the stored result if the task
		// already finished, since onPostExecute only hands the result over when a callback is set.
		if(this.callback != null) {
			this.callback.onProgress(notificationTitle, 0);
			if(this.result != null && this.result.isCompleted()) {
				this.callback.onFinished(this.result);
			}
		}
	}
	
	protected File getAudioFile() {
		return new File(StorageFolders.getTempFolder(context), "audio.wav");
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(callback != null) {
			// values[0] is a percentage from 0 to 100.
			callback.onProgress(notificationTitle, values[0]);
		}
	}

    /**
     * Both files share one timestamp, so the video and its thumbnail differ only in folder and
     * extension.
     */
    protected Pair<File, File> createOutputFiles(File videoDir, File thumbDir) {
        String timestamp = createTimestamp();
        File videoFile = new File(videoDir, "video_" + timestamp + ".mp4");
        File thumbFile = new File(thumbDir, "video_" + timestamp + ".jpg");
        return new Pair<>(videoFile, thumbFile);
    }

    /**
     * Copies the rendered video to public storage and keeps the internal file if the copy fails.
     * Also saves a thumbnail.
     * */
    protected void saveOutputLegacy(File outputFile, Pair<File, File> target) {
        File finalFilterFile = target.first;
        File finalThumbFile = target.second;

        Uri uri;
        boolean usedFallback = false;

        try {
            // On success the internal file is deleted and the public copy becomes the result.
            FileHelper.copyFile(outputFile, finalFilterFile);
            outputFile.delete();
            outputFile = target.first;

            uri = Uri.fromFile(outputFile);
            finalFilterFile = outputFile;
        } catch(IOException e) {
            // On copy failure the internal file is kept as the result, and any partial public copy
            // is removed below.
            usedFallback = true;
            logError("Failed to copy output to public gallery", e);

            uri = Uri.fromFile(outputFile);
            finalFilterFile = outputFile;

            target.first.delete();
        }

        // The thumbnail and media-scanner broadcast are made only for a file that reached public
        // storage.
        if (!usedFallback) {
            Boolean success = saveVideoThumb(finalFilterFile, finalThumbFile);
            // null means an exception while grabbing the frame, false a failed JPEG write; both
            // fall back to the bundled image.
            if (success == null || !success) {
                writeDefaultThumb(finalThumbFile);
            }
            // notify system gallery app to refresh
            Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            broadcastIntent.setData(uri);
            context.sendBroadcast(broadcastIntent);
        }

        result = new TaskResult(true, true, null);
        result.setData(new SaveResult(uri, usedFallback, finalThumbFile));
    }

    /**
     * Inserts the rendered file into MediaStore through SaveInternalVideoTask; on success builds
     * the thumbnail from the internal file, then deletes it. If insertion throws or returns null,
     * the internal file is made world-readable and returned as a file URI fallback.
     */
    protected void saveOutputScoped(File outputFile, Pair<File, File> target) {
        File finalThumbFile = target.second;

        Uri uri = null;
        boolean usedFallback = false;
        String filename = target.first.getName();

        try {
            uri = SaveInternalVideoTask.saveToMediaStore(context, outputFile, filename, "video/mp4");
        } catch (Exception e) {
            Log.e("concatScoped", "save exception", e);
        }

        if (uri != null) {
            String savedPath = FileHelper.getPathFromUri(context, uri);
            if (!TextUtils.isEmpty(savedPath)) {
                // The store may assign a different name; the thumbnail follows the stored name.
                filename = new File(savedPath).getName();
            }
            // Drops the four-character extension, e.g. "video_x.mp4" becomes "video_x.jpg" in the
            // thumbnail folder.
            finalThumbFile = new File(target.second.getParentFile(), filename.substring(0, filename.length() - 4) + ".jpg");

            // The thumbnail is read from the internal file before it is deleted below.
            Boolean success = saveVideoThumb(outputFile, finalThumbFile);
            if (success == null || !success) {
                writeDefaultThumb(finalThumbFile);
            }

            outputFile.delete();
        } else {
            uri = Uri.fromFile(outputFile);
            outputFile.setReadable(true, false);
            usedFallback = true;
        }

        result = new TaskResult(true, true, null);
        result.setData(new SaveResult(uri, usedFallback, finalThumbFile));
    }
	
	/**
	 * Renders the filtered video into savedVideo, drawing the overlay when overlayResId is set,
	 * and publishes progress 0 to 100. Returns true only when rendering finished and the task was
	 * not cancelled. Otherwise result holds the failure and the file is deleted.
	 */
	protected boolean encodeVideo(File savedVideo, Float trimStartSec, Float trimEndSec) {
		Bitmap bitmap = null;
		File encodedFile = null;

		try {
			if (overlayResId != null) {
				bitmap = renderOverlay(context, videoInfo);
			}
			VideoFilterEditor.editVideo(context, sourceVideo, timeline, bitmap, filterRenderer, numPixels, videoInfo.rotation, trimStartSec, trimEndSec, savedVideo, new VideoFilterEditor.ProgressListener() {
				@Override
				public void onProgress(float progress) {
					publishProgress((int) (progress * 100));
				}
			},
			cancellationToken, getApp().getLogger());

			encodedFile = savedVideo;
		} catch (Exception e) {
			logError("muxing failed (internal)", e);
			// Failures during cancellation are not reported to ACRA.
			if (!isCancelled()) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
			this.result = new TaskResult(true, false, e.getMessage());
			savedVideo.delete();
		}finally {
			// The overlay is freed in every case once editVideo has returned or thrown.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		// Checked after rendering too, so a cancel that let editVideo return normally still
		// discards the file.
		if(isCancelled()) {
			this.result = new TaskResult(true, false, "cancelled");
			if(encodedFile != null) {
				encodedFile.delete();
			}
			return false;
		}
		
		return encodedFile != null;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Shows 0% before the pre-start action and setup run.
		publishProgress(0);
		
		if(preStartAction != null) {
			preStartAction.run();
		}
		
		FiltersApp app = getApp();

        File thumbDir = StorageFolders.getThumbnailFolder(app);
        // outputs are the public targets; appOutputs.first is the internal file that is rendered
        // into and muxed before publishing.
        Pair<File, File> outputs = createOutputFiles(StorageFolders.getOutputFolder(context), thumbDir);
        Pair<File, File> appOutputs = createOutputFiles(app.getInternalFiltersDir(), thumbDir);
        final File finalFilterFile = appOutputs.first;
		
		Float videoStart = timeline.getStartTime();
		Float videoEnd = timeline.getEndTime();
		// Only when both ends are set; e.g. 5.0–5.4 becomes 4.4–5.4, and 0–0.5 becomes 0–1.0 since
		// the start cannot drop below zero.
		if(videoStart != null && videoEnd != null) {
			// Keep the segment at least MIN_SEGMENT_SEC long
			if(videoEnd - videoStart < MIN_SEGMENT_SEC) {
				videoStart = Math.max(0f, videoEnd - MIN_SEGMENT_SEC);
			}
			// Grows the end when the start was clamped at zero.
			videoEnd = Math.max(videoStart + MIN_SEGMENT_SEC, videoEnd);
		}

		// Audio is prepared and muxed here only when music is set.
		final boolean hasSound = this.musicFile != null;

		if(hasSound) {
			final Float startTime = videoStart;
			final Float endTime = videoEnd;

			// Audio extraction and mixing run on their own thread in parallel with frame
			// rendering.
			audioThread = new Thread(new Runnable() {
				@Override
				public void run() {
					prepareAudioTrack(startTime, endTime);
				}
			});
			audioThread.start();
		}
		
		File encodeResult = encodeVideo(finalFilterFile, videoStart, videoEnd) ? finalFilterFile : null;
		
		if(encodeResult != null) {
			// Joined only after a successful encode, so convertedAudio is final before it is read.
			if(hasSound && audioThread != null) {
				try {
					audioThread.join();
				} catch(InterruptedException e) {
					Log.e(TAG, "audioThread join interrupted", e);
				}
				if(convertedAudio != null) {
					File muxResultFile = new File(StorageFolders.getTempFolder(context), "muxFile.mp4");
					// Muxes into muxFile.mp4 and replaces the rendered file only on success, so a
					// failed mux keeps the rendered video as is.
					if (VideoFilterCommands.buildMuxCommand(context, finalFilterFile, convertedAudio, videoInfo.rotation, musicFile != null, muxResultFile.getAbsolutePath(), null).getStatus() == FFmpegManager.FFmpegResult.SUCCESS) {
						finalFilterFile.delete();
						muxResultFile.renameTo(finalFilterFile);
					}
				}
			}
		}
		// encodeResult is finalFilterFile, which may now hold the muxed audio.
		if (encodeResult != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+: save through the media store
                saveOutputScoped(encodeResult, outputs);
			} else {
				// older APIs: copy the file directly
                saveOutputLegacy(encodeResult, outputs);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		// result is cleared only after delivery; with no callback set, it stays for a later
		// setCallback.
		if(callback != null) {
			callback.onFinished(result);
			result = null;
			callback = null;
		}
		running = false;
		// Resets the shared cancel flag for later FFmpeg work.
		FFmpegManager.cancelling = false;
	}
	
	@Override
	protected void onCancelled(Void param) {
		// After cancel, onCancelled runs instead of onPostExecute, so the callback gets
		// onCancelled and no result.
		if(callback != null) {
			callback.onCancelled();
			callback = null;
		}
		running = false;
	}
	
	/**
	 * Cancels the task, then cleans up and cancels the running FFmpeg sessions on a background thread.
	 */
	@Override
	public void cancelTask(final boolean interrupt) {
		// The token stops VideoFilterEditor, and the static flag marks FFmpeg as cancelling.
		// Session cleanup runs off the calling thread and holds the activeSessions lock while
		// cleaning and cancelling.
		cancel(interrupt);
		cancellationToken.setCancelled(true);
		FFmpegManager.cancelling = true;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(FFmpegManager.activeSessions) {
					EditorCleanService.cleanSessions(context, FFmpegManager.activeSessions);
					FFmpegManager.cancelAll(context);
					FFmpegManager.cancelling = false;
				}
			}
		})).start();
	}
	
	/**
	 * Writes a JPEG at quality 90 from a frame 2 seconds before the end, or from the retriever's
	 * default frame if that yields none. Returns null on any exception.
	 */
	protected Boolean saveVideoThumb(final File savedVideo, File videoThumb) {
		FileOutputStream ostream = null;
		MediaMetadataRetriever retriever = null;
		
		try {
			ostream = new FileOutputStream(videoThumb);
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(savedVideo.getAbsolutePath());
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			int time = duration != null? Integer.parseInt(duration) : -1;
			// Duration is in milliseconds and the frame time in microseconds; e.g. 10000 ms asks
			// for the frame at 8000000.
			Bitmap frame = retriever.getFrameAtTime((time - 2000) * 1000);
			if(frame == null) {
				frame = retriever.getFrameAtTime();
			}
			if(!videoThumb.exists()) {
				videoThumb.createNewFile();
			}
			boolean saveSuccess = frame.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
			frame.recycle();
			return saveSuccess;
		}catch(Throwable e) {
			logError("cannot create thumb for video", e);
			return null;
		}finally {
			try {
				ostream.close();
			}catch(Exception e) {}
			try {
				retriever.release();
			}catch(Exception e) {}
		}
	}
	
	/**
	 * Builds a video-sized transparent bitmap with the overlay in the bottom-right corner as seen
	 * after rotation. The bitmap is scaled so its pixel count does not exceed that of 960x960.
	 */
	protected Bitmap renderOverlay(Context context, FilterActivity.VideoInfo info) {
		Bitmap overlay = null;
		Bitmap rotatedOverlay = null;
		
		try {
			overlay = BitmapFactory.decodeResource(context.getResources(), overlayResId);
			
			Matrix rotateMatrix = new Matrix();
			// Counter-rotates the overlay so it appears upright once the video rotation is
			// applied.
			rotateMatrix.setRotate(-info.rotation);
	
			rotatedOverlay = Bitmap.createBitmap(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), rotateMatrix, true);
			
			Matrix matrix = new Matrix();
			// Maps the frame through the rotation and shifts it to the origin to get the displayed
			// rectangle; e.g. 1920x1080 at 90 degrees gives 1080x1920.
			matrix.postRotate(-info.rotation, info.width / 2, info.height / 2);
	
			RectF videoRect = new RectF(0, 0, info.width, info.height);
			RectF videoRotRect = new RectF();
	
			matrix.mapRect(videoRotRect, videoRect);
			matrix.postTranslate(-videoRotRect.left, -videoRotRect.top);
			matrix.mapRect(videoRotRect, videoRect);
	
			// Scaling and translate overlay into right bottom corner of rotated video representation
			final float size = 0.1f;
			final float padding = 0.02f;
	
			// The overlay fits within 10% of each side, with padding of 2% of the shorter side;
			// for 1080x1920 the padding is 21.6.
			float scale = Math.min(videoRotRect.width() * size / overlay.getWidth(), videoRotRect.height() * size / overlay.getHeight());
			float padx = Math.min(videoRotRect.width() * padding, videoRotRect.height() * padding);
			RectF destRect = new RectF(0, 0, videoRotRect.width() - padx, videoRotRect.height() - padx);
			destRect.left = destRect.right - overlay.getWidth() * scale;
			destRect.top = destRect.bottom - overlay.getHeight() * scale;
	
			// De-rotation rotated video rect and dest rect
	
			RectF unrotatedVideoRect = new RectF();
			RectF unrotatedOverlayRect = new RectF();
	
			Matrix matrix2 = new Matrix();
			// Rotates the placed rectangle back into the unrotated frame coordinates.
			matrix2.postRotate(-info.rotation, destRect.centerX(), destRect.centerY());
	
			matrix2.mapRect(unrotatedVideoRect, videoRotRect);
			matrix2.postTranslate(-unrotatedVideoRect.left, -unrotatedVideoRect.top);
			matrix2.mapRect(unrotatedOverlayRect, destRect);
	
			// Limit the output to the pixel count of a 960x960 frame
	
			float maxPixelCount = 960f * 960f;
			float videoPixelCount = info.width * info.height;
			// E.g. 1920x1080 has 2073600 pixels; sqrt(921600 / 2073600) is about 0.667, giving a
			// 1280x720 bitmap. Smaller videos keep scale 1.
			float miniScale = (float) Math.min(Math.sqrt(maxPixelCount / videoPixelCount), 1.0);
			Matrix matrix3 = new Matrix();
			matrix3.postScale(miniScale, miniScale);
			RectF scaledRect = new RectF();
	
			matrix3.mapRect(scaledRect, unrotatedOverlayRect);
	
			Bitmap result = Bitmap.createBitmap((int) (info.width * miniScale), (int) (info.height * miniScale), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(rotatedOverlay, null, scaledRect, null);
			canvas.setBitmap(null);
	
			return result;
		}finally {
			// The decoded and rotated sources are freed even on failure; only the composed bitmap
			// is returned.
			if(overlay != null) {
				overlay.recycle();
			}
			if(rotatedOverlay != null) {
				rotatedOverlay.recycle();
			}
		}
	}

}
