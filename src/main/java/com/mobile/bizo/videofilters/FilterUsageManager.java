/*
 * Keeps per-install filter state in the preferences from the ProStatus base: the set of filters
 * used so far, a one-time free unlock decision, a filter unlocked by rating, new-filters version
 * markers, pro reminder data, and a list of promo filters that share one end time. Filters are
 * stored by enum name, and reading skips any name that Filter.valueOf rejects, so empty or stale
 * entries drop out quietly. A file in the app's files directory is also stamped, and its
 * last-modified time serves as the camera app timestamp.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.videolibrary.ProStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FilterUsageManager extends ProStatus {
	/**
	 * Only this exact stored value counts as unlocked; LOCKED_VALUE, the default, means the check
	 * in updateFreeUnlock has not run yet.
	 */
	private static final int UNLOCKED_VALUE = 834902884;
	private static final int LOCKED_VALUE = 912408019;
	private static final String FREE_UNLOCK_KEY = "freeUnlock";
	private static final String RATE_UNLOCK_KEY = "rateUnlock";
	private static final String NEW_FILTERS_VERSION_KEY = "newFiltersVersion";
	private static final String NEW_FILTERS_VERSION_UPDATE_KEY = "newFiltersVersionUpdate";
	private static final String PRO_REMINDER_DATA_KEY = "proReminderLastData";
	/**
	 * Preference key for the encoded list of used filters.
	 */
	private static final String ENCRYPTION_KEY = "loremIpsum";
	private static final String XOR_KEY = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.";
	private static final String CAMERA_APP_TIMESTAMP_KEY = "cameraAppTimestamp";

	private static final String PROMO_FILTERS_KEY = "promoFilters";
	private static final String PROMO_FILTER_END_TIME_KEY = "promoFilterEndTime";
	private static final String PROMO_FILTERS_UPDATE_TIME_KEY = "promoFiltersLastUpdateTime";
	private static final String PROMO_FILTERS_SUPPORTED_KEY = "promoFiltersSupported";
	private static final String LIST_SEPARATOR = ";";

	public static Set<Filter> getUsedFilters(Context context) {
		// The stored value is space-separated filter names passed through Util.encodeXOR with
		// XOR_KEY, and it is decoded before splitting.
		String enStr = getPreferences(context).getString(ENCRYPTION_KEY, "");
		String decStr = Util.decodeXOR(enStr, XOR_KEY);
		String[] flStor = decStr.split(" ");

		// TreeSet drops duplicates and orders the filters by enum ordinal.
		Set<Filter> filters = new TreeSet<Filter>();
		Filter f;
		Enum e;
		for(String fs : flStor) {
			try {
				// Empty tokens, such as the one after the trailing space or from no stored data,
				// and names no longer in Filter throw here and are skipped.
				e = Filter.valueOf(fs);
				f = (Filter) e;
				filters.add(f);
			} catch(RuntimeException ex) {
			}
		}

		return filters;
	}

	public static void saveUsedFilter(Context context, Filter filter) {
		// Each save decodes the whole set, adds one filter and re-encodes it, e.g. used {A} plus B
		// stores the encoding of "A B " with a trailing space.
		Set<Filter> filters = getUsedFilters(context);
		filters.add(filter);

		StringBuilder sb = new StringBuilder();
		for(Filter f : filters) {
			sb.append(f.name() + " ");
		}

		String encoded = Util.encodeXOR(sb.toString(), XOR_KEY);
		// apply() writes in the background, but the in-memory preferences already hold the new
		// value for the next getUsedFilters.
		getPreferences(context).edit().putString(ENCRYPTION_KEY, encoded).apply();
	}

	/**
	 * Stamps the file with the current time on every call, so it holds the latest camera launch.
	 * Also returns true when the file already existed.
	 */
	public static boolean createCameraAppTimestamp(Context context) {

		// Nothing is written into the file; only its existence and last-modified time are used.
		File dataDir = context.getFilesDir();
		File camTimestamp = new File(dataDir, CAMERA_APP_TIMESTAMP_KEY);

		try {
			camTimestamp.createNewFile();
			camTimestamp.setLastModified(System.currentTimeMillis());
		} catch(IOException e) {
			Log.e("FilterUsageManager", "Camera app timestamp could not be created");
			return false;
		}
		return true;

	}

	public static long getCameraAppTimestamp(Context context) {
		File dataDir = context.getFilesDir();
		File camTimestamp = new File(dataDir, CAMERA_APP_TIMESTAMP_KEY);

		// File.lastModified returns 0 when the file does not exist, so 0 means no timestamp was
		// ever created.
		return getFileTimestamp(camTimestamp);

	}

	public static long getFileTimestamp(File file) {

		return file.lastModified();

	}

	public static void updateFreeUnlock(Context context) {
		int freeUnlock = getPreferences(context).getInt(FREE_UNLOCK_KEY, LOCKED_VALUE);
		// The decision is made once: afterwards the stored value is UNLOCKED_VALUE or -1, neither
		// equal to LOCKED_VALUE, so later calls do nothing.
		if(freeUnlock == LOCKED_VALUE) {
			long lastAdTime = ((FiltersApp) context.getApplicationContext()).getEntryDatabase().getLastEntryId();
			// A last entry id above 0 in the app's entry database grants the free unlock, and 0 or
			// less stores -1.
			if(lastAdTime > 0) {
				freeUnlock = UNLOCKED_VALUE;
			} else {
				freeUnlock = -1;
			}
			getPreferences(context).edit().putInt(FREE_UNLOCK_KEY, freeUnlock).apply();
		}
	}

	public static boolean isFreeUnlocked(Context context) {
		int freeUnlock = getPreferences(context).getInt(FREE_UNLOCK_KEY, LOCKED_VALUE);
		return freeUnlock == UNLOCKED_VALUE;
	}

	public static void setRateUnlockFilter(Context context, Filter filter) {
		getPreferences(context).edit().putString(RATE_UNLOCK_KEY, filter.name()).apply();
	}

	public static Filter getRateUnlockFilter(Context context) {
		try {
			String filterStr = getPreferences(context).getString(RATE_UNLOCK_KEY, "");
			Filter filter;
			// An empty or unknown stored name makes valueOf throw, which returns null.
			filter = Filter.valueOf(filterStr);
			return filter;
		} catch(IllegalArgumentException ex) {
			return null;
		}
	}

	public static void setNewFiltersVersion(Context context, int version) {
		getPreferences(context).edit().putInt(NEW_FILTERS_VERSION_KEY, version).apply();
	}

	public static int getNewFiltersVersion(Context context) {
		return getPreferences(context).getInt(NEW_FILTERS_VERSION_KEY, 0);
	}

	public static void setNewFiltersVersionUpdate(Context context, long updateTime) {
		getPreferences(context).edit().putLong(NEW_FILTERS_VERSION_UPDATE_KEY, updateTime).apply();
	}

	public static long getNewFiltersVersionUpdate(Context context) {
		return getPreferences(context).getLong(NEW_FILTERS_VERSION_UPDATE_KEY, 0L);
	}

	public static boolean hasProReminderData(Context context) {
		String prevData = getPreferences(context).getString(PRO_REMINDER_DATA_KEY, "");
		// True only when parseData returns non-null for the stored text, which is empty if nothing
		// was saved.
		return parseData(prevData) != null;
	}

	public static void saveProReminderData(Context context) {
		// commit() writes synchronously, unlike the apply() used for used filters, so the data is
		// on disk when this returns.
		getPreferences(context).edit().putString(PRO_REMINDER_DATA_KEY, formatData(getCurrentData())).commit();
	}

	public static List<Filter> getSupportedPromoFilters(Context context) {
		String supported = getPreferences(context).getString(PROMO_FILTERS_SUPPORTED_KEY, "");
		// An empty stored value splits into one empty name, which valueOf rejects, giving an empty
		// list.
		String[] filterNames = supported.split(LIST_SEPARATOR);
		List<Filter> result = new ArrayList<Filter>();
		if(filterNames != null) {
			for(String filterName : filterNames) {
				try {
					Filter filter = Filter.valueOf(filterName);
					if(filter != null) {
						result.add(filter);
					}
				} catch(Exception ex) {

				}
			}
		}
		return result;
	}

	public static void setSupportedPromoFilters(Context context, List<Filter> filters) {
		StringBuilder sb = new StringBuilder();
		if(filters != null) {
			for(Filter filter : filters) {
				sb.append(filter.name());
				sb.append(LIST_SEPARATOR);
			}
			if(sb.length() > 0) {
				// Drops the trailing separator, e.g. [A, B] is stored as "A;B"; a null or empty
				// list stores "".
				sb.deleteCharAt(sb.length() - 1);
			}
		}

		String supported = sb.toString();
		getPreferences(context).edit().putString(PROMO_FILTERS_SUPPORTED_KEY, supported).commit();
	}

	public static List<Filter> getPromoFilters(Context context) {
		String promos = getPreferences(context).getString(PROMO_FILTERS_KEY, "");
		String[] filterNames = promos.split(LIST_SEPARATOR);
		List<Filter> result = new ArrayList<Filter>();
		if(filterNames != null) {
			for(String filterName : filterNames) {
				try {
					Filter filter = Filter.valueOf(filterName);
					if(filter != null) {
						result.add(filter);
					}
				} catch(Exception ex) {

				}
			}
		}
		return result;
	}

	public static Filter getActivePromoFilter(Context context) {
		long currTime = System.currentTimeMillis();
		long endTime = getPromoFilterEndTime(context);
		// The default end time of 0 means no promo has been added, so this returns null.
		if(currTime > endTime) {
			return null;
		}
		List<Filter> promos = getPromoFilters(context);
		if(promos.isEmpty()) {
			return null;
		}
		// retrieve the last added filter
		return promos.get(promos.size() - 1);
	}

	public static void addPromoFilter(Context context, Filter filter, float visibleHours) {
		String promos = getPreferences(context).getString(PROMO_FILTERS_KEY, "");
		StringBuilder sb = new StringBuilder();
		sb.append(promos);
		// add separator if this isn't the first filter added
		if(promos.length() > 0) {
			sb.append(LIST_SEPARATOR);
		}
		// Names are appended with no duplicate check, so the same filter can appear more than
		// once.
		sb.append(filter.name());
		promos = sb.toString();
		getPreferences(context).edit().putString(PROMO_FILTERS_KEY, promos).commit();

		// Every add resets the single end time for the whole list, e.g. 1.5 hours gives now +
		// 5,400,000 ms.
		long endTime = System.currentTimeMillis() + (long) (visibleHours * 60 * 60 * 1000);
		setPromoFilterEndTime(context, endTime);
	}

	public static void clearPromoFilters(Context context) {
		// Only the list is cleared; the end time stays, and getActivePromoFilter returns null
		// anyway because the list is empty.
		getPreferences(context).edit().putString(PROMO_FILTERS_KEY, "").commit();
	}

	public static long getPromoFilterEndTime(Context context) {
		return getPreferences(context).getLong(PROMO_FILTER_END_TIME_KEY, 0L);
	}

	public static void setPromoFilterEndTime(Context context, long time) {
		getPreferences(context).edit().putLong(PROMO_FILTER_END_TIME_KEY, time).commit();
	}

	public static long getPromoFiltersUpdateTime(Context context) {
		return getPreferences(context).getLong(PROMO_FILTERS_UPDATE_TIME_KEY, 0L);
	}

	public static void setPromoFiltersUpdateTime(Context context, long time) {
		getPreferences(context).edit().putLong(PROMO_FILTERS_UPDATE_TIME_KEY, time).commit();
	}

	public static int getUsedFilterCount(Context context) {
		// Decodes the whole stored set on every call.
		Set<Filter> filters = getUsedFilters(context);

		return filters.size();
	}
}
