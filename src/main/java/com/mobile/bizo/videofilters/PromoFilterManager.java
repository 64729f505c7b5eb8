/*
 * Chooses the day's promo filter and stores it through FilterUsageManager, which holds the update
 * time, the history of promoted filters and the active promo. loadFilter writes that state,
 * getPromoFilter only reads it back, and scheduleJob defers loadFilter onto the main thread after
 * a delay.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Picks and keeps the promo filter, a locked filter that is free for a few hours, through
 * FilterUsageManager's promo store.
 */
public class PromoFilterManager {
	protected static final long PROMO_INTERVAL_MS = 24 * 60 * 60 * 1000L;
	protected static final float PROMO_VISIBLE_HOURS = 3f;

	/**
	 * Once a day, picks a new promo filter among the locked filters this device supports (as the
	 * filter screen stored them), not promoted before until every one has been.
	 */
	public static void loadFilter(Context context) {
		long now = System.currentTimeMillis();
		// Example: a last update 23 hours ago (82,800,000 ms) is under 86,400,000 ms, so nothing
		// changes. The time is stored only when a filter is picked, so a call that finds no
		// candidates is retried on the next call.
		if (now - FilterUsageManager.getPromoFiltersUpdateTime(context) < PROMO_INTERVAL_MS) {
			return;
		}
		// Works on a copy, so the removals below never change the list FilterUsageManager
		// returned.
		List<Filter> candidates = new ArrayList<>(FilterUsageManager.getSupportedPromoFilters(context));
		for (Iterator<Filter> it = candidates.iterator(); it.hasNext(); ) {
			if (it.next().isUnlockedFor(context)) {
				it.remove();
			}
		}
		if (candidates.isEmpty()) {
			return;
		}
		List<Filter> fresh = new ArrayList<>(candidates);
		fresh.removeAll(FilterUsageManager.getPromoFilters(context));
		// Example: with candidates A and B both already in the promo history, fresh is empty, so
		// the history is cleared and the pick is made among A and B again.
		if (fresh.isEmpty()) {
			FilterUsageManager.clearPromoFilters(context);
			fresh = candidates;
		}
		FilterUsageManager.setPromoFiltersUpdateTime(context, now);
		// A uniform pick among fresh, promoted for PROMO_VISIBLE_HOURS, which is 3 hours.
		FilterUsageManager.addPromoFilter(context, fresh.get(new Random().nextInt(fresh.size())), PROMO_VISIBLE_HOURS);
	}

	/**
	 * Runs loadFilter once the app has had delayMs to start.
	 */
	public static void scheduleJob(Context context, long delayMs) {
		// Uses the application context so that the posted runnable does not hold the caller,
		// possibly an activity, for delayMs.
		final Context appContext = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				loadFilter(appContext);
			}
		}, delayMs);
	}

	/**
	 * The promo filter that is active now, or null.
	 */
	public static Filter getPromoFilter(Context context) {
		return FilterUsageManager.getActivePromoFilter(context);
	}
}
