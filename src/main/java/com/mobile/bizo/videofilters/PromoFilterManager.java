package com.mobile.bizo.videofilters;

/**
 * Picks and keeps the promo filter, a locked filter that is free for a few hours, through
 * FilterUsageManager's promo store.
 */
public class PromoFilterManager {
}
