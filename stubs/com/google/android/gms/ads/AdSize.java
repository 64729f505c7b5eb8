package com.google.android.gms.ads;

/**
 * Stand-in for play-services-ads' AdSize (not served here): the banner size as a type.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    /**
     * The size is stored, but unlike the library's AdSize, no getWidth or getHeight reads it back.
     */
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
