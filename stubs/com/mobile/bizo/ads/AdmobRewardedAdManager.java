package com.mobile.bizo.ads;

import android.app.Activity;

/**
 * Stand-in for the maker's rewarded ad manager (no ad network here): no ad ever loads. An ad a
 * test made available grants its reward when shown.
 */
public class AdmobRewardedAdManager extends AbstractAdManager {

    public AdmobRewardedAdManager(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public boolean showAd(EventLoggingAdCallback callback) {
        if (!isAdLoaded()) {
            return false;
        }
        callback.onRewardGranted(this);
        return super.showAd(callback);
    }
}
