package com.mobile.bizo.videofilters;

import android.content.Context;

/**
 * Picks and keeps the promo filter, a locked filter that is free for a few hours, through
 * FilterUsageManager's promo store.
 */
public class PromoFilterManager {

	/**
	 * The promo filter that is active now, or null.
	 */
	public static Filter getPromoFilter(Context context) {
		return FilterUsageManager.getActivePromoFilter(context);
	}
}
