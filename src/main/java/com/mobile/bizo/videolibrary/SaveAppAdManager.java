/*
 * Adds nothing to AbstractAdManager: it passes the activity and app id straight to that
 * constructor, so all behaviour is inherited.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AbstractAdManager;

/**
 * The save-screen ad of the ad app (its app id); through the ad stand-in no ad ever loads.
 */
public class SaveAppAdManager extends AbstractAdManager {

  public SaveAppAdManager(Activity activity, String appId) {
    super(activity, appId);
  }
}
