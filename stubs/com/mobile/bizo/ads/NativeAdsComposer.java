package com.mobile.bizo.ads;

/**
 * Stand-in for the maker's native ad composer (no ad network here): a type only.
 */
public class NativeAdsComposer {
}
