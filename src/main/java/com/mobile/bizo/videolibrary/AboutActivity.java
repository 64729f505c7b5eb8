/*
 * Shows an About screen with an info section (feedback email, privacy policy, user-age dialog and,
 * where GDPR applies, a personalized-ads consent box) and a list of banners for other apps.
 * onCreate binds the views, wires each button and decides the consent box's visibility before
 * sizing the layout from the screen height, so applyLayoutSizes sees the final visibility. Banners
 * come from the downloaded more-apps data, or from getDefaultApps when that is null or empty, and
 * addAppBanner inflates each one into moreAppsContainer. Intent extras can hide either part, and
 * the more-apps part also depends on the app's setting.
 */
package com.mobile.bizo.videolibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AboutActivity extends BaseMusicActivity {
  protected ViewGroup bannerContainer;
  protected ImageView logoView;

  protected ViewGroup infoContainer;

  protected ViewGroup moreAppsContainer;

  protected TextFitButton ageButton;
  protected TextFitButton privacyButton;
  protected TextFitButton emailButton;

  protected CheckBox adsConsentBox;
  protected TextView moreAppsTitle;

  protected LayoutInflater inflater;
  protected TextFitGroup textFitter;

  protected View infoSection;
  protected View moreAppsSection;

  public static final String SHOW_INFO_EXTRA = "showInfo";
  public static final String SHOW_MORE_APPS_EXTRA = "showMoreApps";

  /**
   * Opens the URL through launchActivity and silently drops it when no activity can handle it.
   */
  private void openUrl(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    try {
      launchActivity(intent, false);
    } catch (ActivityNotFoundException e) {
    }
  }

  /**
   * Sizes views as fractions of a base height: the screen height, cut to 75% when
   * isBannerAllowedNarrow is true. Example with a 2000 px screen in the narrow layout: the base is
   * 1500, the logo is 300 px with a 30 px top margin, the info container is 1050 px with the
   * consent box shown or 840 px without, and the more-apps title is 150 px. A hidden part gets
   * height 0.
   */
  private void applyLayoutSizes(boolean showInfo, boolean showMoreApps) {
    boolean isNarrow = isBannerAllowedNarrow();
    int height = (int) ((isNarrow ? 0.75f : 1f) * getResources().getDisplayMetrics().heightPixels);
    ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
    layoutParams.height = (int) ((showInfo ? 0.2f : 0f) * height);
    if (layoutParams instanceof LinearLayout.LayoutParams) {
      ((LinearLayout.LayoutParams) layoutParams).topMargin = (int) (0.02f * height);
    }
    logoView.setLayoutParams(layoutParams);

    layoutParams = infoContainer.getLayoutParams();
    // Reads the consent box's visibility, so onCreate must set that visibility before calling this
    // method.
    layoutParams.height = (int) ((showInfo ? (adsConsentBox.getVisibility() == View.VISIBLE ? 0.7f : 0.56f) : 0f) * height);
    infoContainer.setLayoutParams(layoutParams);

    layoutParams = moreAppsTitle.getLayoutParams();
    layoutParams.height = (int) ((showMoreApps ? 0.1f : 0f) * height);
    moreAppsTitle.setLayoutParams(layoutParams);

    View[] views = new View[]{infoSection, moreAppsSection};
    for (View v : views) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
      // Section weights are 2.4 in the narrow layout and 12 otherwise; the three buttons below get
      // 30 and 20.
      params.weight = (isNarrow ? 0.2f : 1f) * 12f;
      v.setLayoutParams(params);
    }

    views = new View[]{emailButton, privacyButton, ageButton};
    for (View v : views) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
      params.weight = (isNarrow ? 1.5f : 1f) * 20f;
      v.setLayoutParams(params);
    }
  }

  /**
   * Adds one banner with a resource icon that opens the store page for packageName, unless
   * packageName equals this app's package ignoring case, and returns whether a banner was added.
   * Example: a 1000 px screen in the narrow layout gives a base of 650, so the banner is 227 px
   * tall and the spacer after it is 65 px.
   */
  protected boolean addMoreAppView(int icon, String text, final String packageName) {
    if (!getPackageName().equalsIgnoreCase(packageName)) {
      View bannerView = inflater.inflate(R.layout.about_app_banner, null);
      ImageView bannerIcon = bannerView.findViewById(R.id.about_app_banner_icon);
      TextFitTextView bannerText = bannerView.findViewById(R.id.about_app_banner_text);

      bannerView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          openUrl("market://details?id=" + packageName);
        }
      });

      bannerIcon.setImageResource(icon);

      bannerText.setText(text);
      // Joining the shared textFitter fits all banner texts together.
      textFitter.addView(bannerText);

      int height =
          (int) ((isBannerAllowedNarrow() ? 0.65f : 1f) * getResources().getDisplayMetrics().heightPixels);
      moreAppsContainer.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.35f * height));

      View spacer = new View(this);
      moreAppsContainer.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.1f * height));

      return true;
    }

    return false;
  }

 /**
  * Skips an entry whose package equals this app's, or whose link is missing or contains this app's
  * package name; both are compared in lower case.
  */
 protected boolean addAppBanner(final AppData app) {
    String localPackageName = getPackageName().toLowerCase(Locale.US);
    // A null package name stays null, and equalsIgnoreCase(null) is false, so such an entry passes
    // the package test and is judged by its link alone.
    String appPackageName = app.getPackageName() != null ? app.getPackageName().toLowerCase(Locale.US) : null;
    String appLink = app.getLink() != null ? app.getLink().toLowerCase(Locale.US) : null;

    if (!localPackageName.equalsIgnoreCase(appPackageName) && appLink != null && !appLink.contains(localPackageName)) {
      View bannerView = inflater.inflate(R.layout.about_app_banner, null);
      ImageView bannerIcon = bannerView.findViewById(R.id.about_app_banner_icon);
      TextFitTextView bannerText = bannerView.findViewById(R.id.about_app_banner_text);

      bannerView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Opens the link as stored, not the lower-cased copy used for the check.
          openUrl(app.getLink());
        }
      });

      bannerIcon.setImageDrawable(app.getBannerDrawable(getApplicationContext()));

      bannerText.setText(app.getText(getApplicationContext()));
      textFitter.addView(bannerText);

      // Same sizing as addMoreAppView: each banner gets 35% of the base height and each spacer
      // 10%, with the base at 65% of the screen in the narrow layout.
      int height = (int) ((isBannerAllowedNarrow() ? 0.65f : 1f) * getResources().getDisplayMetrics().heightPixels);
      moreAppsContainer.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.35f * height));

      View spacer = new View(this);
      moreAppsContainer.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.1f * height));

      return true;
    }

    return false;
  }

  /**
   * Fallback list of three store entries, used when no downloaded more-apps data exists.
   * addAppBanner drops any entry whose link contains this app's package.
   */
  public List<AppData> getDefaultApps() {
    List<AppData> apps = new ArrayList<>();

    apps.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.reverse", R.drawable.more_app_reverse, R.string.more_app_reverse_text));
    apps.add(new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.videovoicechanger", R.drawable.more_app_voice_changer, R.string.more_app_voice_changer_text));
    apps.add(new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.slowmotion", R.drawable.more_app_slow_motion, R.string.more_app_slow_motion_text));

    return apps;
  }

  protected void showAgeDialog() {
    showUserAgeDialog(true, true);
  }

  /**
   * Opens a chooser for an email to the app's contact address, with the subject starting with the
   * app label in square brackets; shows a toast when no app can send it.
   */
  protected void sendFeedbackEmail() {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{((VideoLibraryApp) getApplication()).getContactEmail()});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(getApplicationInfo().labelRes) + "] ");
    try {
      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    } catch (android.content.ActivityNotFoundException ex) {
      Toast.makeText(AboutActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    }
  }

  protected void saveAdsConsent() {
    // Called on every change of the box, so the stored value follows its current state.
    AppLibraryActivity.setPersonalizedAdsAccepted(this, adsConsentBox.isChecked());
  }

  protected void openPrivacyPolicy() {
    String url =
        ((VideoLibraryApp) getApplication()).getPrivacyPolicyUrl();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    // Checks for a handler before starting, rather than catching ActivityNotFoundException, and
    // shows a toast when there is none.
    if (intent.resolveActivity(getPackageManager()) != null) {
      startActivity(intent);
    } else {
      Toast.makeText(this, R.string.no_browser_installed, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void showBanner() {
    ((VideoLibraryApp) getApplication()).loadBanner(bannerContainer, R.drawable.about_banner_placeholder);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The content view and bannerContainer are set before the base onCreate, so showBanner can
    // find its container if it is called during the base setup.
    setContentView(R.layout.activity_about);
    bannerContainer = findViewById(R.id.about_banner_container);

    super.onCreate(savedInstanceState);

    logoView = findViewById(R.id.about_logo);

    infoContainer = findViewById(R.id.about_info_container);

    emailButton = findViewById(R.id.about_email_button);
    privacyButton = findViewById(R.id.about_privacy_button);
    ageButton = findViewById(R.id.about_age_button);

    infoSection = findViewById(R.id.about_info_section);
    moreAppsSection = findViewById(R.id.about_more_apps_section);

    adsConsentBox = findViewById(R.id.about_ads_consent);
    moreAppsTitle = findViewById(R.id.about_more_apps_title);

    moreAppsContainer = findViewById(R.id.about_more_apps_container);

    inflater = LayoutInflater.from(this);
    // Shared by every banner text added through addAppBanner or addMoreAppView.
    textFitter = new TextFitGroup(22f);

    emailButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        sendFeedbackEmail();
      }
    });

    privacyButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openPrivacyPolicy();
      }
    });

    ageButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showAgeDialog();
      }
    });

    // The saved state is applied before the listener is attached, so this initial setChecked does
    // not call saveAdsConsent.
    adsConsentBox.setChecked(AppLibraryActivity.isPersonalizedAdsAccepted(this));
    adsConsentBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        saveAdsConsent();
      }
    });

    // Set before applyLayoutSizes, which sizes the info container by this visibility.
    adsConsentBox.setVisibility(AppLibraryActivity.isGDPRRequired(this) ? View.VISIBLE : View.GONE);
    // The scale factor is 0.3, or 0.195 in the narrow layout.
    Util.adjustTextSize(adsConsentBox, (isBannerAllowedNarrow() ? 0.65f : 1f) * 0.3f);

    // Both parts are shown unless the caller passes false.
    boolean showInfo = getIntent().getBooleanExtra(SHOW_INFO_EXTRA, true);
    boolean showMoreApps = getIntent().getBooleanExtra(SHOW_MORE_APPS_EXTRA, true);

    applyLayoutSizes(showInfo, showMoreApps);

    // The three buttons share one TextFitGroup, so their text sizes are fitted together.
    new TextFitGroup().addViews(emailButton, privacyButton, ageButton);

    List<AppData> apps = MoreAppsActivity.createDownloadedMoreAppsData(this);
    if (apps == null || apps.isEmpty()) {
      apps = getDefaultApps();
    }

    // Banners are built even if the more-apps part is hidden below; the return values are ignored.
    for (AppData app : apps) {
      addAppBanner(app);
    }

    // The more-apps title and list show only when the app enables more apps and the extra did not
    // hide them.
    int visibility = getApp().isMoreAppsEnabled() && showMoreApps ? View.VISIBLE : View.GONE;
    moreAppsTitle.setVisibility(visibility);
    moreAppsContainer.setVisibility(visibility);
  }
}
