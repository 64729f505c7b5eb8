package com.google.android.gms.ads.formats;

/**
 * Stand-in for play-services-ads' legacy NativeAd (not served here): a type only.
 */
public abstract class NativeAd {
}
