package com.mobile.bizo.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the maker's interstitial/banner ad manager (no ad network here): no ad ever loads.
 */
public class AdManager extends AbstractAdManager {
    protected final boolean interstitial;

    public AdManager(Activity activity, String adUnitId, AdSize adSize, boolean interstitial) {
        super(activity, adUnitId);
        this.interstitial = interstitial;
    }
}
