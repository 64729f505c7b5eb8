package com.mobile.bizo.ads;

/**
 * Stand-in for the maker's ad helper (no ad network here): picks the first manager with an ad
 * ready, which is none unless a test made one available.
 */
public class AdHelper {

    public static IAdManager getFirstAvailableAd(IAdManager[] adManagers) {
        for (IAdManager adManager : adManagers) {
            if (adManager.isAdLoaded()) {
                return adManager;
            }
        }
        return null;
    }

    public static boolean showFirstAvailableAd(EventLoggingAdCallback callback, IAdManager... adManagers) {
        IAdManager adManager = getFirstAvailableAd(adManagers);
        return adManager != null && adManager.showAd(callback);
    }
}
