package com.mobile.bizo.ads;

import android.app.Activity;

/**
 * Stand-in for the maker's ad layer (no ad network here): no ad ever loads. Only a test's own
 * call to setAdLoaded makes one available.
 */
public abstract class AbstractAdManager implements IAdManager {
    protected final Activity activity;
    protected final String adUnitId;
    protected boolean adLoaded;

    public AbstractAdManager(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        adLoaded = false;
    }

    protected boolean isAdsEnabled() {
        return true;
    }

    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    @Override
    public boolean isAdLoaded() {
        return adLoaded && isAdsEnabled();
    }

    @Override
    public boolean showAd(EventLoggingAdCallback callback) {
        if (!isAdLoaded()) {
            return false;
        }
        adLoaded = false;
        callback.onAdClosed(this);
        return true;
    }
}
