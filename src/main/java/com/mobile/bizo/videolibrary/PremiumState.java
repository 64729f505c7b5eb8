/*
 * Keeps the trial flag in its own preferences and reads premium status from ProStatus, so
 * setPurchased is the one place that records both. VideoEditor calls it when the store's
 * subscription query finds a paid purchase.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the store reported about the full version. Only a purchase the billing client reports as
 * paid changes it (BaseInfoDialog.onPurchasesUpdated).
 */
public class PremiumState {
    private static final String PREFERENCES_NAME = "premiumState";
    private static final String TRIAL_USED_KEY = "trialUsed";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPremium(Context context) {
        return ProStatus.isPro(context);
    }

    /**
     * The free trial comes with the first subscription, so any paid purchase uses it up.
     */
    public static boolean isTrialUsed(Context context) {
        return getPreferences(context).getBoolean(TRIAL_USED_KEY, false);
    }

    static void setPurchased(Context context) {
        // The trial flag is written before pro. Both use apply, so the writes reach disk in the
        // background but are visible to reads at once.
        getPreferences(context).edit().putBoolean(TRIAL_USED_KEY, true).apply();
        ProStatus.setPro(context, true);
    }
}
