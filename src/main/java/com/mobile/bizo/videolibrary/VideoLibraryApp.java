/*
 * Holds the app-wide services and settings that library screens read from the Application object:
 * a preferences log created on first use, analytics events, ad, contact and privacy values, and
 * intents for the player and editor screens. Most getters are plain string or boolean resource
 * lookups, so an app changes them through its resources or by overriding the method. The banner
 * method shows only a local placeholder image and loads nothing.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.common.LoggerSP;

/**
 * The video library's Application: what every screen of the library asks of the app.
 */
public class VideoLibraryApp extends Application {
    protected static final String LOGGER_NAME = "appLog";

    protected LoggerSP logger;
    protected boolean videoPlayerStarted;

    /**
     * The app's one log, kept in preferences so it outlives a crash.
     */
    public synchronized LoggerSP getLogger() {
        // Created on first call and then reused; the method is synchronized so two threads calling
        // at once cannot each build their own LoggerSP over the same log name.
        if (logger == null) {
            logger = new LoggerSP(this, LOGGER_NAME);
        }
        return logger;
    }

    public void sendEvent(String name) {
        // The event is sent with an empty Bundle, so it carries only its name and no parameters.
        FirebaseAnalytics.getInstance(this).logEvent(name, new Bundle());
    }

    public boolean isFirebaseRemoteConfigEnabled() {
        return true;
    }

    public void setVideoPlayerStarted(boolean started) {
        videoPlayerStarted = started;
    }

    public String getUpgradeFeaturesText(Context context) {
        // The text is read through the given context rather than through the application's own
        // resources.
        return context.getString(R.string.upgrade_features_text);
    }

    public String getBannerAdUnitId() {
        return getString(R.string.banner_ad_unit_id);
    }

    public String getWatermarkRewardedAdUnitId() {
        return getString(R.string.watermark_rewarded_ad_unit_id);
    }

    public boolean isSaveAdAppEnabled() {
        return getResources().getBoolean(R.bool.save_ad_app_enabled);
    }

    public String getSaveAdAppId() {
        return getString(R.string.save_ad_app_id);
    }

    public String getSaveAdUnitId() {
        return getString(R.string.save_ad_unit_id);
    }

    public String getSavePlacementId() {
        return getString(R.string.save_placement_id);
    }

    public String getSaveAdAccountId() {
        return getString(R.string.save_ad_account_id);
    }

    public String getContactEmail() {
        return getString(R.string.contact_email);
    }

    public String getPrivacyPolicyUrl() {
        return getString(R.string.privacy_policy_url);
    }

    public boolean isMoreAppsEnabled() {
        return getResources().getBoolean(R.bool.more_apps_enabled);
    }

    /**
     * Nothing is downloaded here, so the banner shows its placeholder.
     */
    public void loadBanner(ViewGroup container, int placeholderRes) {
        ImageView banner = new ImageView(container.getContext());
        banner.setImageResource(placeholderRes);
        // Earlier children are cleared first, so calling this again on the same container leaves
        // one placeholder instead of a stack of them.
        container.removeAllViews();
        container.addView(banner);
    }

    /**
     * The screen the menu opens a copied video in; each app names its own.
     */
    public Intent createEditorIntent() {
        // This returns null here, so any caller must check the result before starting it.
        return null;
    }

    public Intent createVideoPlayerIntent() {
        return new Intent(this, VideoPlayer.class);
    }

    public void setMenuBackground(View menu, int drawableRes) {
        menu.setBackgroundResource(drawableRes);
    }
}
