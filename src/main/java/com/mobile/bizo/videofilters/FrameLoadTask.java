/*
 * Runs on the provider's single worker thread to produce one frame for a requested position. It
 * reuses a cached frame at exactly that time or extracts a new one, then posts the result to the
 * main thread for delivery.
 */
package com.mobile.bizo.videofilters;

import android.util.Pair;

class FrameLoadTask implements Runnable {
    final TimelineFramesProvider provider;
    final Long position;

    FrameLoadTask(TimelineFramesProvider provider, Long position) {
        this.provider = provider;
        this.position = position;
    }

    @Override
    public void run() {
        TimelineFramesProvider.Frame nearest = provider.findNearestFrame(position);
        Pair<TimelineFramesProvider.Frame, String> loadResult;
        if (nearest != null && nearest.timeMs == position) {
            // A null dump path means no new file was written, so nothing gets recorded.
            loadResult = new Pair<>(nearest, null);
        } else {
            loadResult = provider.extractFrame(position);
        }
        provider.loadHandler.post(new FrameDeliveryTask(this, loadResult));
    }
}
