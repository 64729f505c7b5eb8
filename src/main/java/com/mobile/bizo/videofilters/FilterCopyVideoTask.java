/*
 * Prepares a picked media item for filtering, turning a still image into a short clip when it can.
 * performCopy reads EXIF from the uri. It copies the content to a private file, or falls back to a
 * path resolved from the uri. It then scales the image with FFmpeg to a square bound taken from
 * the screen's pixel count and encodes it as a short image-sequence video. If that succeeds, it
 * points uri at the video before the inherited copy runs. When no such video was made and the copy
 * succeeds, up to ten thumbnails are extracted on worker threads and attached to the result as a
 * TimelineFramesProvider. FiltersCopyVideoResult keeps that provider across Java serialization by
 * storing its saved state.
 */
package com.mobile.bizo.videofilters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.videolibrary.CopyVideoTask;
import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Task provides copying and generating picture-to-video.
 *
 */
public class FilterCopyVideoTask extends CopyVideoTask {
    /**
     * Frame rate of the video made from a photo.
     */
    protected static final float PHOTO_VIDEO_FRAME_RATE = 5;

    /**
     * Length in seconds of the video made from a photo.
     */
    protected static final float PHOTO_VIDEO_DURATION_SEC = 3;

    /**
     * Set true only after the image-sequence conversion succeeds. It is read by createResult and
     * decides whether timeline frames are extracted.
     */
    protected boolean videoFromPhoto = false;

    public FilterCopyVideoTask(Activity activity, String fileName, Uri uri, File destDir) {
        super(activity, fileName, uri, destDir);
    }

    /**
     * Returns the TimelineFrames subdirectory of the work dir, creating it when missing. The
     * result of mkdirs is ignored, so the directory is not guaranteed to exist afterwards.
     */
    public static File getTimelineFramesDir(Context c) {
        File dir = new File(StorageHelper.getWorkDir(c), "TimelineFrames");
        dir.mkdirs();

        return dir;
    }

    /**
     * Invoked by the base copy while building its result. videoFromPhoto must therefore be final
     * before super.performCopy runs.
     */
    @Override
    protected CopyVideoTask.CopyVideoResult createResult(File videoFile, String name, int duration, Float rotation, Point resolution, int fps) {
        return new FiltersCopyVideoResult(videoFile, name, duration, rotation, resolution, fps, videoFromPhoto);
    }

    @Override
    protected void performCopy() {
        // Gives null when no positive EXIF width and height can be read. In that case the uri is
        // not copied and only a directly resolved path is tried.
        ExifInfo exifInfo = readExifInfo(activity, uri);

        String photoPath = null;
        if (uri != null) {
            if (exifInfo != null) {
                photoPath = copyUriToFile(uri);
            }
            if (photoPath == null && uri != null) {
                // If copying uri inputStream to file failed then try to obtain file path directly from uri
                photoPath = FileHelper.getPathFromUri(activity, uri);
            }
        }

        // Worked example: a 1080x1920 screen has 2,073,600 pixels. Its square root is 1440, so the
        // photo is bounded to 1440x1440.
        long photoPixels = activity.getResources().getDisplayMetrics().widthPixels * activity.getResources().getDisplayMetrics().heightPixels;
        Point photoBounds = new Point();
        int maxPhotoWidthHeight = (int) Math.floor(Math.sqrt(photoPixels));
        photoBounds.set(maxPhotoWidthHeight, maxPhotoWidthHeight);

        Log.i("test", "filterCopyVideoTask photoBounds=" + photoBounds + ", exifInfo=" + exifInfo);

        File out = getPreparedPhotoFile();
        // Removes any prepared photo left from an earlier run before the scale command writes a
        // new one.
        out.delete();

        if (!TextUtils.isEmpty(photoPath)) {
            // Passes the raw EXIF orientation to the scale command, or null when EXIF could not be
            // read.
            Integer orientation = exifInfo == null ? null : exifInfo.orientation;
            FFmpegManager.CommandResult command = VideoFilterCommands.buildScaleCommand(activity, photoPath, out.getAbsolutePath(), orientation, photoBounds, null);
            if (command.getStatus() == FFmpegManager.FFmpegResult.SUCCESS) {
                File videoFromPhotoOutput = getVideoFromPhotoFile();
                videoFromPhotoOutput.delete();

                // Builds a clip from the prepared image at a rate of 5 frames per second over 3
                // seconds.
                FFmpegManager.CommandResult convertToVideoCommand = VideoFilterCommands.buildImageSequenceCommand(activity, out.getAbsolutePath(), videoFromPhotoOutput.getAbsolutePath(), PHOTO_VIDEO_FRAME_RATE,
                        PHOTO_VIDEO_DURATION_SEC, null);

                boolean conversionSucceed = convertToVideoCommand.getStatus() == FFmpegManager.FFmpegResult.SUCCESS;
                if (conversionSucceed) {
                    // From here the inherited copy works on the generated video instead of the
                    // picked image.
                    uri = Uri.fromFile(videoFromPhotoOutput);
                    videoFromPhoto = true;
                }
            }
        }

        // Both intermediate photo files are deleted on every path, whether or not the conversion
        // succeeded.
        getCopiedPhotoFile().delete();
        getPreparedPhotoFile().delete();

        // do regular copy process
        super.performCopy();

        // When not converted to video from photo then extract timeline previews
        if (!videoFromPhoto && taskResult.isSuccessful() && taskResult.getResult() instanceof FiltersCopyVideoResult) {
            // The cast holds because of the instanceof check just above.
            FiltersCopyVideoResult copyResult = (FiltersCopyVideoResult) taskResult.getResult();
            copyResult.setTimelineFramesProvider(createTimelineFramesProvider(copyResult));
        }
    }

    /**
     * Copies the uri's content into copiedPhoto.jpg and returns its absolute path. The finally
     * block closes both streams before the path is returned, and errors while closing are ignored.
     * Any exception, including a failure to open the stream, makes the method return null.
     */
    protected String copyUriToFile(Uri photoUri) {
        File photoFile = getCopiedPhotoFile();
        photoFile.delete();

        InputStream in = null;
        FileOutputStream out = null;
        try {
            try {
                in = activity.getContentResolver().openInputStream(photoUri);
                out = new FileOutputStream(photoFile);
                FileHelper.pipeStreams(in, out);

                return photoFile.getAbsolutePath();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    protected TimelineFramesProvider createTimelineFramesProvider(FiltersCopyVideoResult result) {
        // The sampling interval is a tenth of the duration. For example, a 20,000 ms video gives
        // frames 2 s apart.
        float minFrameTimeSec = result.durationMs / 1000f / 10;

        long frameMaxPixels = 192 * 192;
        Point frameSize = new Point((int) Math.sqrt(frameMaxPixels), (int) Math.sqrt(frameMaxPixels));
        if (result.resolutionX > 0 && result.resolutionY > 0) {
            // The pixel ratio is integer long division, and the scale never goes below 1, so small
            // videos are not enlarged. Example: 1920x1080 gives 2,073,600 / 36,864 = 56. Its
            // square root is about 7.48, which yields 256x144 frames. Without a known resolution,
            // frames stay 192x192.
            double scale = Math.max(1, Math.sqrt(((result.resolutionX * 1L) * result.resolutionY) / frameMaxPixels));
            frameSize.set((int) (result.resolutionX / scale), (int) (result.resolutionY / scale));
        }

        long timeStart = System.currentTimeMillis();
        Map<Long, String> framesTimestamps = new HashMap<Long, String>();

        // The map starts empty, so the three-thread attempt always runs. The one-thread attempt
        // runs only when fewer than ten frames came back. Each attempt clears the frames
        // directory, so the second replaces the first.
        if (framesTimestamps.size() < 10) {
            timeStart = System.currentTimeMillis();
            framesTimestamps = extractFramesParallel(activity, minFrameTimeSec, 10, frameSize, result.videoFile.getAbsolutePath(), 3);
            Log.i("test", "singleExtract3 time=" + (System.currentTimeMillis() - timeStart) / 1000f);
        }

        if (framesTimestamps.size() < 10) {
            timeStart = System.currentTimeMillis();
            framesTimestamps = extractFramesParallel(activity, minFrameTimeSec, 10, frameSize, result.videoFile.getAbsolutePath(), 1);
            Log.i("test", "singleExtract1 time=" + (System.currentTimeMillis() - timeStart) / 1000f);
        }

        // Do not return timeline provider when failed to create any frame
        return framesTimestamps.size() > 0 ? new TimelineFramesProvider(activity.getApplicationContext(), result.videoFile.getAbsolutePath(), result.durationMs, new HashMap<Long, String>(
                framesTimestamps)) : null;
    }

    /**
     * Extracts frames of the video with a single command and renames them by their approximate time in ms.
     *
     */
    protected Map<Long/*frameTime in ms*/, String/*frameFilePath*/> extractFrames(Context context, float videoDurationSec, int maxFrames, float frameDurationSec, Point frameSizeBounds,
                                                                                  String sourceVideo) {
        // Remove dir with content so we can be sure to extract max maxFrames
        FileHelper.deleteFileWithContent(getTimelineFramesDir(activity));
        // Recreated after the delete above, so it holds only the frames of this run.
        File dstDir = getTimelineFramesDir(activity);
        FFmpegManager.CommandResult command = VideoFilterCommands.buildVideoFilterCommand(context, sourceVideo, /*startTime*/null, null, videoDurationSec, frameDurationSec, frameSizeBounds.x, frameSizeBounds.y, dstDir,
                "tmp_frame%03d.jpg", /*ignoreRotation*/false, null);
        Map<Long, String> result = new LinkedHashMap<Long, String>();
        if (command.getStatus() == FFmpegManager.FFmpegResult.SUCCESS) {
            String[] files = dstDir.list();
            Arrays.sort(files);
            // Frame times are approximated from the frame index
            int approximateFrameTimeMs = (int) (videoDurationSec * 1000 * maxFrames / files.length);
            File renamedFrame = null;
            for (int i = 0; i < files.length; i++) {
                // Times are the index multiplied by a fixed step. With videoDurationSec 2,
                // maxFrames 10 and 10 files, the step is 2000 ms, giving 0, 2000, …, 18000.
                long approximateFrameTime = i * 1L * approximateFrameTimeMs;
                File tmpFrameFile = new File(dstDir, files[i]);
                // The nine-digit zero-padded millisecond name makes file names sort by time.
                renamedFrame = new File(dstDir, String.format(Locale.US, "frame%09d.jpg", approximateFrameTime));
                // If renaming fails, the temporary file is kept and still recorded under the
                // computed time.
                if (!tmpFrameFile.renameTo(renamedFrame)) {
                    renamedFrame = tmpFrameFile;
                }

                result.put(approximateFrameTime, renamedFrame.getAbsolutePath());
            }
        }

        return result;
    }

    /**
     * Extracts frames using single thumbnail commands run on the given number of threads.
     */
    protected Map<Long/*frameTime in ms*/, String/*frameFilePath*/> extractFramesParallel(final Context context, final float frameIntervalSec, int maxFrames, final Point frameSizeBounds, final String sourceVideo,
                                                                                          final int threads) {
        // Remove dir with content so we can be sure to extract max maxFrames
        FileHelper.deleteFileWithContent(getTimelineFramesDir(context));
        // Recreated after the delete above, so every file in it comes from this call.
        final File dstDir = getTimelineFramesDir(context);

        // A shared work queue. Each worker polls until it is empty, so each index is handled by
        // exactly one worker.
        final ConcurrentLinkedQueue<Integer> frameIndexes = new ConcurrentLinkedQueue<Integer>();
        for (int i = 0; i < maxFrames; i++) {
            frameIndexes.add(i);
        }
        // Synchronized because several workers put into it at the same time.
        final Map<Long, String> synchronizedResult = Collections.synchronizedMap(new HashMap<Long, String>());

        Thread[] threadsArray = new Thread[threads];
        for (int t = 0; t < threads; t++) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Integer currentFrameIndex;
                        while ((currentFrameIndex = frameIndexes.poll()) != null) {
                            // Samples the middle of each interval. With a 2 s interval, index 0 is
                            // taken at 1.0 s and index 9 at 19.0 s.
                            float normalizedFramePosition = currentFrameIndex + 0.5f;
                            float frameTimeSec = normalizedFramePosition * frameIntervalSec;
                            // The key is the sample time in milliseconds, truncated. For example,
                            // 1.0 s becomes 1000.
                            long approximateFrameTime = (long) (frameTimeSec * 1000);
                            String frameName = String.format("frame%09d.jpg", approximateFrameTime);
                            File frameOutput = new File(dstDir, frameName);
                            FFmpegManager.CommandResult command = VideoFilterCommands.buildThumbnailCommand(context, sourceVideo, frameTimeSec, frameSizeBounds.x, frameSizeBounds.y, frameOutput.getAbsolutePath(),
                                    false, null);
                            if (command.getStatus() == FFmpegManager.FFmpegResult.SUCCESS) {
                                // Only successful thumbnails are added. Failed ones leave gaps, so
                                // the map can hold fewer than maxFrames entries.
                                synchronizedResult.put(approximateFrameTime, frameOutput.getAbsolutePath());
                            } else {
                                Log.i("test", "singleExtractFailed for frame " + frameTimeSec);
                            }
                        }
                    } catch (Exception e) {
                        // Stop this worker on any failure
                    }
                }
            };

            threadsArray[t] = new Thread(runnable);
            threadsArray[t].start();
        }

        // Waits for every worker before returning. An interrupt on join is ignored and the same
        // thread is joined again, so no worker still writes to the map once it is returned.
        for (int t = 0; t < threads; t++) {
            try {
                threadsArray[t].join();
            } catch (InterruptedException e) {
                t--;
            }
        }

        return synchronizedResult;
    }

    /**
     * These use fixed names in the app's private files directory, so each run reuses the same
     * paths. performCopy deletes them around use.
     */
    protected File getCopiedPhotoFile() {
        return new File(activity.getFilesDir(), "copiedPhoto.jpg");
    }

    protected File getPreparedPhotoFile() {
        return new File(activity.getFilesDir(), "preparedPhoto.jpg");
    }

    protected File getVideoFromPhotoFile() {
        return new File(activity.getFilesDir(), "videoFromPhoto.mp4");
    }

    /**
     * Reads orientation and size from EXIF, first by file path. Any failure gives null, and so do
     * a missing or non-positive width or height.
     */
    protected ExifInfo readExifInfo(Context c, Uri photoUri) {
        InputStream in = null;
        try {
            c.getContentResolver().notifyChange(photoUri, null);

            String photoPath = FileHelper.getPathFromUri(c, photoUri);

            ExifInterface exif = null;
            try {
                // If the path cannot be opened, the fallback reads the uri stream on Android N and
                // later. Below N, exif stays null, so the next call throws and the method returns
                // null.
                exif = new ExifInterface(photoPath);
            } catch (Exception e) {
                // Fall back to reading exif from the uri stream
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    in = c.getContentResolver().openInputStream(photoUri);
                    exif = new ExifInterface(in);
                }
            }

            // Defaults to ORIENTATION_NORMAL when the tag is absent.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
            int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);

            // Missing size tags read as -1. Throwing here routes them to the catch, which logs the
            // problem and returns null.
            if (width <= 0 || height <= 0) {
                throw new RuntimeException("Wrong exif size obtained: width=" + width + ", height=" + height);
            }

            return new ExifInfo(width, height, orientation);

        } catch (Exception e) {
            Log.e("LoadImageTask", "Failed to obtain photo rotation", e);
        } finally {
            // The stream exists only when the fallback opened it, and it is closed whatever the
            // outcome.
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {

                }
            }
        }

        return null;
    }

    /**
     * Immutable EXIF snapshot. orientation holds the raw EXIF orientation value.
     */
    private static class ExifInfo {
        public final int width;
        public final int height;
        public final int orientation;

        public ExifInfo(int width, int height, int orientation) {
            this.width = width;
            this.height = height;
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            return "ExifInfo{width=" + width + ", height=" + height + ", orientation=" + orientation + '}';
        }
    }

    /**
     * Copy result extended with timeline frames and the video-from-photo flag.
     *
     */
    public static class FiltersCopyVideoResult extends CopyVideoTask.CopyVideoResult {
        public final boolean videoFromPhoto;

        /**
         * Serialized form of the frames provider. It is refreshed each time the object is written.
         */
        private TimelineFramesProvider.Save timelineFramesProviderSave;

        // Not serialized, restored from timelineFramesProviderSave
        protected transient TimelineFramesProvider framesProvider;

        public FiltersCopyVideoResult(File videoFile, String name, int duration, Float rotation, Point resolution, int fps, boolean videoFromPhoto) {
            super(videoFile, name, duration, rotation, resolution, fps);
            this.videoFromPhoto = videoFromPhoto;
        }

        /**
         * Only the default fields are restored. framesProvider stays null until
         * getTimelineFramesProvider rebuilds it.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }

        /**
         * The snapshot is taken right before default writing, so the stream matches the current
         * provider. With no provider, null is written.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            // to make frame provider serializable we need to create save state which should be able to serialize
            this.timelineFramesProviderSave = framesProvider != null ? framesProvider.save() : null;
            out.defaultWriteObject();
        }

        /**
         * Rebuilds the provider from the saved state at most once, using the given context, and
         * then returns the cached instance.
         */
        public TimelineFramesProvider getTimelineFramesProvider(Context c) {
            // re-create provider if desearialized
            if (framesProvider == null && timelineFramesProviderSave != null) {
                framesProvider = new TimelineFramesProvider(c, timelineFramesProviderSave);
            }
            return framesProvider;
        }

        /**
         * The saved state is not updated here. It is only refreshed on the next serialization.
         */
        public void setTimelineFramesProvider(TimelineFramesProvider provider) {
            this.framesProvider = provider;
        }
    }
}
