package com.mobile.bizo.ads;

/**
 * Stand-in for the maker's native ad adapter (no ad network here): a type only.
 */
public class NativeExpressAdapter {

    public static class NativeAdsConfig {
    }
}
