/*
 * Stores pro, watermark and app-prompt flags as booleans, and watermark reward times as one joined
 * string, all in the proStatus preferences. Reward times round-trip through formatData and
 * parseData, so the getter and the adder share one text format: a decimal millisecond value
 * followed by a semicolon for each entry. Every write uses apply, so the next read sees it at
 * once.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's purchase and watermark state, kept in its own preferences. Nothing here grants pro:
 * isPro reads only what a completed purchase stores.
 */
public class ProStatus {
	private static final String PREFERENCES_NAME = "proStatus";
	private static final String PRO_KEY = "pro";
	private static final String WATERMARK_REMOVED_KEY = "watermarkRemoved";
	private static final String WATERMARK_REWARD_TIMES_KEY = "watermarkRewardTimes";
	private static final String APP_PROMPT_PENDING_KEY = "appPromptPending";
	private static final String LIST_SEPARATOR = ";";

	protected static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isPro(Context context) {
		return getPreferences(context).getBoolean(PRO_KEY, false);
	}

	/**
	 * Only a purchase the billing client reports as paid calls this (PremiumState).
	 */
	static void setPro(Context context, boolean pro) {
		getPreferences(context).edit().putBoolean(PRO_KEY, pro).apply();
	}

	public static void setWatermarkRemoved(Context context, boolean removed) {
		getPreferences(context).edit().putBoolean(WATERMARK_REMOVED_KEY, removed).apply();
	}

	public static boolean isWatermarkRemoved(Context context) {
		return getPreferences(context).getBoolean(WATERMARK_REMOVED_KEY, false);
	}

	/**
	 * Reward times in milliseconds, oldest first.
	 */
	public static Collection<Long> getWatermarkRewardTimes(Context context) {
		List<Long> times = new ArrayList<Long>();
		// A stored value like 1000;2000; splits into 1000 and 2000, because split drops the
		// trailing empty piece. An empty value splits into one empty string, which parseData
		// rejects, giving an empty list.
		for (String time : getPreferences(context).getString(WATERMARK_REWARD_TIMES_KEY, "").split(LIST_SEPARATOR)) {
			Long parsed = parseData(time);
			if (parsed != null) {
				times.add(parsed);
			}
		}
		return times;
	}

	/**
	 * Appends the time and keeps only the newest maxCount entries.
	 */
	public static void addWatermarkRewardTime(Context context, long time, int maxCount) {
		List<Long> times = new ArrayList<Long>(getWatermarkRewardTimes(context));
		times.add(time);
		StringBuilder sb = new StringBuilder();
		// Keeps the last maxCount entries: stored 1;2;3; with 4 added and maxCount 3 saves 2;3;4;.
		// A maxCount of 0 saves an empty string; a negative maxCount puts the start past the end,
		// and subList throws IndexOutOfBoundsException.
		for (Long t : times.subList(Math.max(0, times.size() - maxCount), times.size())) {
			sb.append(formatData(t)).append(LIST_SEPARATOR);
		}
		getPreferences(context).edit().putString(WATERMARK_REWARD_TIMES_KEY, sb.toString()).apply();
	}

	public static void setAppPromptPending(Context context, boolean pending) {
		getPreferences(context).edit().putBoolean(APP_PROMPT_PENDING_KEY, pending).apply();
	}

	/**
	 * The stored form of a point in time: milliseconds since the epoch.
	 */
	protected static Long getCurrentData() {
		return System.currentTimeMillis();
	}

	protected static String formatData(Long data) {
		return String.valueOf(data);
	}

	/**
	 * Null when the text holds no stored time.
	 */
	protected static Long parseData(String text) {
		try {
			// A null or non-numeric piece throws NumberFormatException, which becomes null;
			// surrounding spaces are not trimmed, so such pieces fail too.
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
