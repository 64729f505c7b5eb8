/*
 * Saves one JPEG still taken from a rendered video, instead of the video itself. Both save paths
 * first call extractPhotoFrame, which has FFmpeg write the frame into the app's files directory.
 * The JPEG is then copied to a gallery location, with the app folder as the fallback, and the
 * outcome goes into result with a PhotoResult as its data. The temporary JPEG and the rendered
 * video are deleted afterwards.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.util.Pair;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.videolibrary.FFmpegManager;

import java.io.File;

public class SaveVideoPhotoTask extends SaveVideoTask {

  public static final String PHOTO_PREFIX = "photo_";
  public static final String JPG_EXTENSION = ".jpg";

  /**
   * Divided by 1000 and passed, in seconds, as the first numeric argument of
   * FFmpegManager.extractFrame; for example, 4500 becomes 4.5.
   */
  protected long durationMs;

  public SaveVideoPhotoTask(
      Context context,
      File inputFile,
      FilterActivity.VideoInfo videoInfo,
      FilterTimeline timeline,
      FilterRenderer renderer,
      long durationMs) {
    super(context, inputFile, videoInfo, timeline, renderer);
    this.durationMs = durationMs;
  }

  @Override
  protected void saveOutputLegacy(
      File videoFile, Pair<File, File> target) {
    File output = extractPhotoFrame(videoFile);
    if (output == null) {
      // No frame was extracted, so nothing is copied, but the rendered video is still deleted at
      // the end.
      result = new TaskResult(true, false, "extract info");
    } else {
      PhotoResult res = null;

      // 1. Try gallery folder
      File outputFile = new File(getApp().getGalleryFolder(), output.getName());
      try {
        FileHelper.copyFile(output, outputFile);

        // usedFallback false marks a copy in the gallery folder; the app-folder copy below sets it
        // to true.
        res = new PhotoResult(Uri.fromFile(outputFile), false);
      } catch (Exception e1) {
        // Removes any partial copy before the app-folder attempt.
        outputFile.delete();
      }
      // 2. Try app folder
      if (res == null) {
        outputFile = new File(getApp().getAppFolder(), output.getName());
        try {
          FileHelper.copyFile(output, outputFile);

          res = new PhotoResult(Uri.fromFile(outputFile), true);
        } catch (Exception e) {
          outputFile.delete();
        }
      }

      if (res != null) {
        result = new TaskResult(true, true, null);
        result.setData(res);

        // Only gallery copies are announced to the media scanner; a file in the app folder is not
        // scanned.
        if (!res.usedFallback) {
          Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          mediaScanIntent.setData(res.uri);
          context.sendBroadcast(mediaScanIntent);
        }
      } else {
        result = new TaskResult(true, false, "save info");
      }

      // The temporary JPEG in the files directory is removed both after a copy succeeds and after
      // both copies fail.
      output.delete();
    }

    videoFile.delete();
  }

  @Override
  protected void saveOutputScoped(File videoFile, Pair<File, File> target) {
    File output = extractPhotoFrame(videoFile);
    if (output == null) {
      result = new TaskResult(true, false, "extract info");
    } else {
      PhotoResult res = null;

      // 1. Try scoped gallery
      try {
        // The gallery copy goes through FileHelper's scoped-storage call, which returns the new
        // Uri. A null return counts as a failure, and so does an exception, which is also logged.
        Uri savedTo = FileHelper.saveImageToScopedGallery(context, output, getApp().getGalleryFolderName(), output.getName(), "image/jpeg");
        if (savedTo != null) {
          res = new PhotoResult(savedTo, false);
        }
      } catch (Exception e1) {
        Log.e("SavePhotoTask", "Exception while saving to scoped gallery", e1);
      }

      // 2. Try app folder
      if (res == null) {
        File outputFile = new File(getApp().getAppFolder(), output.getName());
        try {
          FileHelper.copyFile(output, outputFile);

          res = new PhotoResult(Uri.fromFile(outputFile), true);
        } catch (Exception e) {
          outputFile.delete();
        }
      }

      // Unlike the legacy path, success depends only on whether either attempt worked, no message
      // is set, and the data may be null; no media scan is sent.
      result = new TaskResult(true, res != null, null);
      result.setData(res);

      output.delete();
    }
    // The rendered video is removed on every path, as in the legacy save.
    videoFile.delete();
  }

  /**
   * Takes the video file passed as saveToFolder, initializes FFmpeg and asks it to write one
   * frame, at durationMs converted to seconds, as photo_ plus a timestamp plus .jpg in the app's
   * files directory. Returns that file when FFmpeg reports SUCCESS. Otherwise it logs the command
   * result and returns null, which both save paths treat as an extraction failure.
   */
  protected File extractPhotoFrame(File saveToFolder) {
    FFmpegManager.initialize(context);

    File outputFolder = context.getFilesDir();
    String outputFileName = PHOTO_PREFIX + createTimestamp() + JPG_EXTENSION;
    FFmpegManager.CommandResult extractResult = FFmpegManager.extractFrame(context, saveToFolder.getAbsolutePath(),
        durationMs / 1000f, 0.75f, 1f, -1, -1, outputFolder, outputFileName, true, null);

    if (extractResult.getStatus() == FFmpegManager.FFmpegResult.SUCCESS) {
      saveToFolder = new File(outputFolder, outputFileName);
    } else {
      saveToFolder = null;

      getApp().getLogger().log("SaveVideoPhotoTask, extracting failed: " + extractResult.toString());
    }
    return saveToFolder;
  }

  /**
   * SaveResult for a still image; the third SaveResult argument is always null here.
   */
  public static class PhotoResult extends SaveVideoTask.SaveResult {

    public PhotoResult(Uri uri, boolean usedFallback) {
      super(uri, usedFallback, null);
    }
  }
}
