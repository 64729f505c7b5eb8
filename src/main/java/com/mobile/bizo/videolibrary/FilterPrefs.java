/*
 * Owns the filter screen's banner AdManager: it loads an ad on creation, forwards the activity
 * lifecycle to the manager, and loads again when the banner is made visible again.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.mobile.bizo.ads.AdManager;

/**
 * The banner controller of the filter screen: whether the banner is shown, and the banner's ad
 * manager when there is an ad unit (none for pro users).
 */
public class FilterPrefs {
  private final AdManager adManager;
  private boolean adVisible = true;

  public FilterPrefs(Activity activity, String adUnitId) {
    // A null ad unit means no manager, and every method then only tracks visibility.
    adManager = adUnitId != null ? new AdManager(activity, adUnitId, AdSize.BANNER, false) : null;
    if (adManager != null) {
      adManager.loadAd();
    }
  }

  public boolean isAdVisible() {
    return adVisible;
  }

  public void setAdVisible(boolean visible) {
    // Only a change from hidden to visible loads a new ad.
    if (visible && !adVisible && adManager != null) {
      adManager.loadAd();
    }
    adVisible = visible;
  }

  public void onResume() {
    if (adManager != null) {
      adManager.onResume();
    }
  }

  public void onPause() {
    if (adManager != null) {
      adManager.onPause();
    }
  }

  public void onDestroy() {
    if (adManager != null) {
      adManager.onDestroy();
    }
  }
}
