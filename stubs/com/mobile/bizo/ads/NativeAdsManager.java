package com.mobile.bizo.ads;

/**
 * Stand-in for the maker's native ad manager (no ad network here): a type only.
 */
public class NativeAdsManager {
}
