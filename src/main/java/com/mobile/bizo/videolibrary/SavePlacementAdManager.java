/*
 * Adds nothing to AbstractAdManager: it passes the activity and placement id straight to that
 * constructor, so all behaviour is inherited.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AbstractAdManager;

/**
 * The save-screen ad of an ad placement (its placement id); through the ad stand-in no ad ever
 * loads.
 */
public class SavePlacementAdManager extends AbstractAdManager {

  public SavePlacementAdManager(Activity activity, String placementId) {
    super(activity, placementId);
  }
}
