/*
 * Caches small frame bitmaps of one video, sorted by time, and loads missing ones one at a time in
 * the background. requestFrame answers at once from a cached frame that is close enough, and
 * otherwise queues the position. startNextLoad submits at most one FrameLoadTask to a
 * single-thread executor. The matching FrameDeliveryTask, on the main thread, adds the frame,
 * records its file, calls the LoadCallback and starts the next load. Extracted files are
 * remembered by time, so a provider rebuilt from a Save decodes them again and resumes the queue.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.util.Pair;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.videolibrary.FFmpegManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimelineFramesProvider implements Serializable {
    /**
     * Used only while the cache is empty; extractFrame takes its square root, 192, as the
     * requested width.
     */
    public static final long DEFAULT_FRAME_AREA = 192 * 192;

    protected Context context;
    protected String videoPath;
    protected long videoDurationMs;
    /**
     * Maps a frame time in milliseconds to the file it was extracted to.
     */
    protected HashMap<Long, String> dumpedFrames;
    protected LinkedList<Long> pendingLoadPositions;
    protected boolean loadPaused;
    /**
     * Must stay sorted by timeMs, since findNearestFrame and FrameDeliveryTask binary-search it.
     */
    protected List<Frame> frames;

    protected Handler loadHandler;
    protected ExecutorService executorService;

    protected AtomicBoolean loadingInProgress = new AtomicBoolean();

    protected LoadCallback loadCallback;

    /**
     * Compares time only, so two frames with the same time count as equal and FrameDeliveryTask
     * skips the second one.
     */
    protected Comparator<Frame> framesComparator = new Comparator<Frame>() {
        @Override
        public int compare(Frame o1, Frame o2) {
            return Long.compare(o1.timeMs, o2.timeMs);
        }
    };

    /**
     * Returns null only when the cache is empty. It is called both on the main thread and from
     * FrameLoadTask on the worker thread.
     */
    public Frame findNearestFrame(long requestedTimeMs) {
        if (frames.isEmpty()) {
            return null;
        }
        int index = Collections.binarySearch(frames, new Frame(requestedTimeMs, null), framesComparator);
        if (index >= 0) {
            return index < frames.size() ? frames.get(index) : null;
        } else {
            // binarySearch returned -(insertion point) - 1, so this yields the insertion point
            // less one: the last frame earlier than the request. It is clamped to the first frame
            // when the request is before all frames. Of it and the following frame, the nearer
            // one is returned.
            index = -index;
            index -= 2;
            // With frames at 0, 1000 and 2000, a request for 1400 gets -3, so index 1 is used;
            // 1000 beats 2000 by 400 to 600. A request for 3000 clamps both indices to 2, and one
            // for -500 clamps before to 0. Ties keep the earlier frame.
            int beforeIndex = Math.min(Math.max(index, 0), frames.size() - 1);
            Frame nearest = frames.get(beforeIndex);
            int nextIndex = Math.min(Math.max(beforeIndex + 1, 0), frames.size() - 1);
            if (nearest == null || Math.abs(frames.get(nextIndex).timeMs - requestedTimeMs) < Math.abs(requestedTimeMs - nearest.timeMs)) {
                nearest = frames.get(nextIndex);
            }
            return nearest;
        }
    }

    public LoadCallback getLoadCallback() {
        return loadCallback;
    }

    /**
     * Within maxDeltaMs the callback fires at once: a frame cached at 1000 serves a request for
     * 1200 when maxDeltaMs is 250. Otherwise the position is queued once, and FrameDeliveryTask
     * later reaches the callback.
     */
    public void requestFrame(long requestedTimeMs, long maxDeltaMs) {
        Frame nearest = findNearestFrame(requestedTimeMs);
        if (nearest != null && Math.abs(nearest.timeMs - requestedTimeMs) <= maxDeltaMs) {
            if (loadCallback != null) {
                loadCallback.onFrameLoaded(this, requestedTimeMs, nearest);
            }
        } else {
            if (!pendingLoadPositions.contains(requestedTimeMs)) {
                pendingLoadPositions.add(requestedTimeMs);
            }
            startNextLoad();
        }
    }

    public long getVideoDurationMs() {
        return videoDurationMs;
    }

    /**
     * frames must exist before loadDumpedFrames fills it, and the executor before startNextLoad
     * resumes any positions restored from a Save.
     */
    protected void init() {
        frames = new ArrayList<>();
        loadHandler = new Handler(context.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();

        loadDumpedFrames();
        startNextLoad();
    }

    public boolean isLoadPaused() {
        return loadPaused;
    }

    public void loadDumpedFrames() {
        if (dumpedFrames != null) {
            for (Map.Entry<Long, String> entry : dumpedFrames.entrySet()) {
                Frame frame = decodeFrame(entry.getKey(), entry.getValue());
                if (frame != null) {
                    frames.add(frame);
                }
            }
            // HashMap order is unspecified, so sorting restores the order the binary searches
            // need. Files that fail to decode stay in the map but not in the cache.
            Collections.sort(frames, framesComparator);
        }
    }

    protected Frame decodeFrame(long frameTime, String framePath) {
        Bitmap frameBitmap = BitmapFactory.decodeFile(framePath);
        return frameBitmap != null ? new Frame(frameTime, frameBitmap) : null;
    }

    protected Pair<Frame, String> extractFrame(long frameTimeMs) {
        // Seconds for the thumbnail command, e.g. 1500 ms becomes 1.5.
        float frameTime = frameTimeMs / 1000.0f;
        int size = (int) Math.sqrt(DEFAULT_FRAME_AREA);
        Point resolution = new Point(size, -1);
        // Once any frame is cached, its size is reused so later frames match it.
        if (!frames.isEmpty()) {
            Frame sampler = frames.get(0);
            resolution.set(sampler.bitmap.getWidth(), sampler.bitmap.getHeight());
        }
        File outputFile = new File(FilterCopyVideoTask.getTimelineFramesDir(context), "frame" + frameTimeMs + ".jpg");
        Frame result = null;
        FFmpegManager.CommandResult command = VideoFilterCommands.buildThumbnailCommand(context, videoPath, frameTime, resolution.x, resolution.y, outputFile.getAbsolutePath(), false, null);
        if(command.getStatus() == FFmpegManager.FFmpegResult.SUCCESS) {
            result = decodeFrame(frameTimeMs, outputFile.getAbsolutePath());
        }
        else {
            Log.i("test", "load frame failed for " + frameTimeMs + ", log=" + command.log);
            // The path is still returned, but FrameDeliveryTask records it only when a frame was
            // decoded.
            outputFile.delete();
        }
        return new Pair<>(result, outputFile.getAbsolutePath());
    }

    /**
     * After shutdown startNextLoad refuses new work; a task already running may still finish and
     * post its delivery.
     */
    public void release() {
        try {
            executorService.shutdown();
        } catch (Exception e) {
        }
        frames.clear();
    }

    public Save save() {
        // The Save holds this provider's own map and queue instances, not copies.
        return new Save(videoPath, videoDurationMs, dumpedFrames, pendingLoadPositions, loadPaused);
    }

    /**
     * Submits the head of the queue unless the executor is shut down, loading is paused or a load
     * is running, and returns whether it submitted. The flag is set before submitting so a second
     * call cannot start a parallel load; FrameDeliveryTask clears it.
     */
    protected boolean startNextLoad() {
        if (executorService.isShutdown()) {
            return false;
        }
        if (isLoadPaused()) {
            return false;
        }
        if (loadingInProgress.get()) {
            return false;
        }
        Long loadPosition = pendingLoadPositions.poll();
        if (loadPosition != null) {
            loadingInProgress.set(true);
            executorService.submit(new FrameLoadTask(this, loadPosition));
            return true;
        }
        return false;
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    public void setLoadPaused(boolean loadPaused) {
        this.loadPaused = loadPaused;
        startNextLoad();
    }

    public TimelineFramesProvider(Context context, String videoPath, long videoDurationMs, HashMap<Long, String> dumpedFrames) {
        this.context = context;
        this.videoPath = videoPath;
        this.videoDurationMs = videoDurationMs;
        this.dumpedFrames = dumpedFrames;
        this.pendingLoadPositions = new LinkedList<>();
        init();
    }

    public TimelineFramesProvider(Context context, Save save) {
        this.context = context;
        this.videoPath = save.videoPath;
        this.videoDurationMs = save.videoDurationMs;
        this.dumpedFrames = save.dumpedFrames;
        this.pendingLoadPositions = save.pendingLoadPositions;
        this.loadPaused = save.loadPaused;
        init();
    }

    public interface LoadCallback {
        void onFrameLoaded(TimelineFramesProvider provider, long requestedTimeMs, Frame loadedFrame);
    }

    public static class Frame {
        public final long timeMs;
        public final Bitmap bitmap;

        public Frame(long timeMs, Bitmap bitmap) {
            this.timeMs = timeMs;
            this.bitmap = bitmap;
        }
    }

    public static class Save implements Serializable {
        protected String videoPath;
        protected long videoDurationMs;
        protected HashMap<Long, String> dumpedFrames;
        protected LinkedList<Long> pendingLoadPositions;
        protected boolean loadPaused;

        Save(String videoPath, long videoDurationMs, HashMap<Long, String> dumpedFrames, LinkedList<Long> pendingLoadPositions, boolean loadPaused) {
            this.videoPath = videoPath;
            this.videoDurationMs = videoDurationMs;
            this.dumpedFrames = dumpedFrames;
            this.pendingLoadPositions = pendingLoadPositions;
            this.loadPaused = loadPaused;
        }
    }
}
