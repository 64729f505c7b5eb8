/*
 * Static helpers read and write the user's age, GDPR flags and ads choice in one private
 * preferences file that every caller shares; the Activity subclass adds no behaviour of its own.
 * Every writer uses apply(), so a new value is visible in memory at once and reaches disk in the
 * background.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's Activity base. The user's settings (age, GDPR consent, personalized ads) are kept
 * in its preferences.
 */
public class AppLibraryActivity extends Activity {
	/**
	 * All keys below live in this single file, so any Context of the app sees the same values.
	 */
	protected static final String PREFERENCES_NAME = "AppLibraryPreferences";
	protected static final String KEY_USER_AGE = "userAge";
	protected static final String KEY_GDPR_REQUIRED = "gdprRequired";
	protected static final String KEY_GDPR_ACCEPTED = "gdprAccepted";
	protected static final String KEY_PERSONALIZED_ADS = "personalizedAdsAccepted";
	protected static final int ADULT_AGE = 18;

	protected static SharedPreferences getUserPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Null until the user has given an age.
	 */
	public static Integer getUserAge(Context context) {
		SharedPreferences prefs = getUserPreferences(context);
		// The contains check separates "never given" from a stored 0, which getInt would also
		// return as its default.
		return prefs.contains(KEY_USER_AGE) ? prefs.getInt(KEY_USER_AGE, 0) : null;
	}

	public static void setUserAge(Context context, int age) {
		getUserPreferences(context).edit().putInt(KEY_USER_AGE, age).apply();
	}

	public static boolean isUserAdult(Context context) {
		Integer age = getUserAge(context);
		// No age on record counts as not adult; a stored 17 gives false and 18 gives true.
		return age != null && age >= ADULT_AGE;
	}

	/**
	 * True only where it was recorded as required; this app records no region, so by default the
	 * ads consent form needs no prior GDPR acceptance.
	 */
	public static boolean isGDPRRequired(Context context) {
		return getUserPreferences(context).getBoolean(KEY_GDPR_REQUIRED, false);
	}

	public static boolean isGDPRAccepted(Context context) {
		return getUserPreferences(context).getBoolean(KEY_GDPR_ACCEPTED, false);
	}

	public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
		getUserPreferences(context).edit().putBoolean(KEY_PERSONALIZED_ADS, accepted).apply();
	}

	public static boolean isPersonalizedAdsAccepted(Context context) {
		// False until setPersonalizedAdsAccepted has stored a choice.
		return getUserPreferences(context).getBoolean(KEY_PERSONALIZED_ADS, false);
	}
}
