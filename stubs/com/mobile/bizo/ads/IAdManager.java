package com.mobile.bizo.ads;

/**
 * Stand-in for the maker's ad layer (no ad network here): an ad source that may have an ad
 * ready to show.
 */
public interface IAdManager {
    boolean isAdLoaded();

    boolean showAd(EventLoggingAdCallback callback);
}
