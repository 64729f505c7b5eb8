package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.Log;

/**
 * Stand-in for the maker's ad callback (no ad network here): logs the ad events of one
 * placement.
 */
public class EventLoggingAdCallback {
    protected final Context context;
    protected final String placement;

    public EventLoggingAdCallback(Context context, String placement) {
        this.context = context;
        this.placement = placement;
    }

    public void onAdClosed(IAdManager adManager) {
        Log.i("EventLoggingAdCallback", placement + ": ad closed");
    }

    public void onRewardGranted(IAdManager adManager) {
        Log.i("EventLoggingAdCallback", placement + ": reward granted");
    }
}
