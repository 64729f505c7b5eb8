/*
 * Runs on the main thread, posted by FrameLoadTask through the provider's handler. It files one
 * load result into the provider's sorted frame cache and records the frame's dump file. It then
 * passes the frame, or null on failure, to the callback and lets the provider start its next
 * queued load.
 */
package com.mobile.bizo.videofilters;

import android.text.TextUtils;
import android.util.Pair;

import java.util.Collections;

class FrameDeliveryTask implements Runnable {
    final FrameLoadTask loadTask;
    final Pair loadResult;

    FrameDeliveryTask(FrameLoadTask loadTask, Pair loadResult) {
        this.loadTask = loadTask;
        this.loadResult = loadResult;
    }

    @Override
    public void run() {
        TimelineFramesProvider.Frame frame = (TimelineFramesProvider.Frame) loadResult.first;
        String frameDumpPath = (String) loadResult.second;

        if (frame != null) {
            // A negative result encodes the insertion point: with times 0 and 2000 and a new frame
            // at 1000 it is -2, so the frame goes in at index 1. A frame already cached at the
            // same time is kept instead.
            int index = Collections.binarySearch(loadTask.provider.frames, frame, loadTask.provider.framesComparator);
            if (index < 0) {
                loadTask.provider.frames.add(-(index + 1), frame);
            }
            // Record the dumped file so it is reloaded by loadDumpedFrames()
            if (!TextUtils.isEmpty(frameDumpPath)) {
                loadTask.provider.dumpedFrames.put(loadTask.position, frameDumpPath);
            }
        }

        if (loadTask.provider.loadCallback != null)
            loadTask.provider.loadCallback.onFrameLoaded(loadTask.provider, loadTask.position, frame);
        // The flag must be cleared before startNextLoad, or that call would see a load still
        // running and leave the queue stalled.
        loadTask.provider.loadingInProgress.set(false);
        loadTask.provider.startNextLoad();
    }
}
