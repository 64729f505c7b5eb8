/*
 * The shared lifecycle of the library's screens. onPostCreate creates the ad managers, then either
 * offers the startup dialog on a fresh start or rebuilds the upgrade dialog from the saved bundle.
 * onSaveInstanceState writes that bundle, and onResume, onPause and onDestroy forward to the
 * banner manager and the dialog. Pending permission actions live in two fields until the system
 * answers, and subclasses fill the empty hooks.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.common.LoggerSP;

/**
 * The base of the library's screens: the app object, the banner, the watermark hooks and the
 * upgrade dialog.
 */
public class BaseActivity extends Activity {
    protected static final String KEY_UPGRADE_DIALOG_STATE = "upgradeDialogState";

    protected BaseInfoDialog upgradeDialog;
    /** A watermark view a subclass's layout may provide; hidden for pro users. */
    protected View defaultWatermarkView;
    protected int rootViewId;
    protected AdManager bannerAdManager;
    /**
     * Request code checked in onRequestPermissionsResult; results for other codes are left to the
     * super call.
     */
    protected static final int REQUEST_WRITE_PERMISSION = 0x57;
    /**
     * Held only until the answer arrives. A second request made before the first is answered
     * overwrites both, so the first pair never runs.
     */
    private Runnable permissionGrantedAction;
    private Runnable permissionDeniedAction;

    public VideoLibraryApp getApp() {
        return (VideoLibraryApp) getApplication();
    }

    /**
     * Runs the action at once where writing to shared storage needs no permission (before API 23
     * and from API 29 on) or it is granted; else asks for it and runs the action, or the denied
     * one, on the answer. Returns whether the action ran at once.
     */
    public boolean requestWriteExternalPermissionOrRun(Runnable action, Runnable deniedAction) {
        // Thanks to the short-circuit, checkSelfPermission is only reached on API 23 to 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            action.run();
            return true;
        }
        permissionGrantedAction = action;
        permissionDeniedAction = deniedAction;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // An empty grantResults, as when the request was interrupted, counts as a denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Runnable action = granted ? permissionGrantedAction : permissionDeniedAction;
            // Cleared before running, so an action that starts a new request keeps its freshly
            // stored pair.
            permissionGrantedAction = null;
            permissionDeniedAction = null;
            if (action != null) {
                action.run();
            }
        }
    }

    public LoggerSP getLogger() {
        return getApp().getLogger();
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isTablet() {
        // Measured in dp against the usual 600dp tablet width; the smallest width stays the same
        // when the screen rotates.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    protected void setRootViewId(int rootViewId) {
        this.rootViewId = rootViewId;
    }

    protected void initRootLayout(int rootViewId) {
        setRootViewId(rootViewId);
        updateWatermarkView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so views set there exist when the ad managers are
        // made.
        initAdManagers();
        // A null bundle means a fresh start rather than recreation, so the startup prompt is not
        // offered again on rotation.
        if (savedInstanceState == null) {
            if (isAppPromptAllowed()) {
                showStartupDialog();
            }
        } else if (savedInstanceState.containsKey(KEY_UPGRADE_DIALOG_STATE)) {
            // Restored with fromStartup false even if the dialog first came from startup, so a
            // later purchase click reports "purchase_clicked".
            restoreUpgradeDialog(false, savedInstanceState.getBundle(KEY_UPGRADE_DIALOG_STATE));
        }
    }

    /**
     * Subclasses create their ad managers here; the banner has its own (initBannerAd).
     */
    protected void initAdManagers() {
    }

    protected boolean isAppPromptAllowed() {
        return true;
    }

    protected void showStartupDialog() {
    }

    /**
     * The ad stand-in loads no ad, so the container stays collapsed when asked to wait for one.
     */
    protected void initBannerAd(String adUnitId, AdSize adSize, ViewGroup container, boolean collapseUntilLoaded) {
        // For pro users and empty unit ids bannerAdManager stays null, which onResume, onPause and
        // onDestroy check for.
        if (ProStatus.isPro(this) || TextUtils.isEmpty(adUnitId)) {
            container.setVisibility(View.GONE);
            return;
        }
        bannerAdManager = new AdManager(this, adUnitId, adSize, false);
        bannerAdManager.loadAd();
        container.setVisibility(collapseUntilLoaded && !bannerAdManager.isAdLoaded() ? View.GONE : View.VISIBLE);
    }

    protected void updateWatermarkView() {
        if (defaultWatermarkView != null) {
            // Called from initRootLayout and onPurchaseStateChanged, so a purchase hides the
            // watermark without recreating the screen.
            defaultWatermarkView.setVisibility(ProStatus.isPro(this) ? View.GONE : View.VISIBLE);
        }
    }

    protected void updateViews() {
    }

    /**
     * Called once a purchase changed what the user has.
     */
    protected void onPurchaseStateChanged(boolean showRemoveAds, boolean showRemoveWatermark) {
        // The two flags are not read here; overrides can use them.
        updateWatermarkView();
        updateViews();
    }

    protected String getUpgradeToFullVersionBuyMessage(String productName) {
        // The features text follows a newline, and restoreUpgradeDialog splits on newlines, so
        // each feature line becomes its own row.
        return getString(R.string.upgrade_buy_message, productName) + "\n" + getApp().getUpgradeFeaturesText(this);
    }

    /**
     * @param fromStartup whether the app offered it by itself rather than on the user's request
     */
    protected void showUpgradeDialog(boolean fromStartup) {
        restoreUpgradeDialog(fromStartup, null);
    }

    /**
     * Shows the upgrade dialog again from the state its saveInstanceState gave (or anew from null).
     * Each line of the buy message becomes one row of the offer.
     */
    protected void restoreUpgradeDialog(boolean fromStartup, Bundle state) {
        // Drops any current dialog silently, so only one upgrade dialog exists and
        // onUpgradeDialogDismissed is not called for the replaced one.
        dismissUpgradeDialog();
        String productName = getString(R.string.upgrade_product_name);
        // Example: "Buy X\n  Fast export \nNo ads" gives ["Buy X", "Fast export", "No ads"]: trim
        // strips the outer whitespace and the pattern removes spaces around each newline.
        String[] rows = getUpgradeToFullVersionBuyMessage(productName).trim().split("\\s*\n\\s*");
        final BaseInfoDialog dialog = new ExpiryInfoActivity(this, new String[]{getString(R.string.upgrade_product_id)},
                rows, new String[0], fromStartup, productName, state);
        // BaseInfoDialog.purchase launches billing from this owner and notifies it after a
        // purchase; without an owner it refuses to buy.
        dialog.setOwnerActivity(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Compared with the field, so a late dismissal of an older dialog does not clear a
                // newer one.
                if (upgradeDialog == dialog) {
                    upgradeDialog = null;
                }
                onUpgradeDialogDismissed(dialog);
            }
        });
        upgradeDialog = dialog;
        dialog.show();
    }

    /**
     * Closes the dialog without telling onUpgradeDialogDismissed, as when it is rebuilt.
     */
    protected void dismissUpgradeDialog() {
        if (upgradeDialog != null) {
            // The listener is removed first, so this dismissal does not reach
            // onUpgradeDialogDismissed.
            upgradeDialog.setOnDismissListener(null);
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
    }

    protected void onUpgradeDialogDismissed(BaseInfoDialog dialog) {
    }

    /**
     * Robolectric's showDialog(id) calls the one-argument forms, a device the forms with a Bundle:
     * both reach the subclasses' Bundle forms. Those end here, not in Activity's, which would call
     * the one-argument forms again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        onPrepareDialog(id, dialog, null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * A dialog for showDialog(id): OK runs the listener, Cancel closes it.
     *
     * @param removeOnDismiss whether the dialog is built anew the next time
     */
    protected Dialog createConfirmationDialog(final int id, String title, String message,
            DialogInterface.OnClickListener okListener, boolean removeOnDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null).create();
        // removeDialog drops the cached instance, so the next showDialog(id) calls onCreateDialog
        // again instead of reusing this dialog with its old title and message.
        if (removeOnDismiss) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    removeDialog(id);
                }
            });
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdManager != null) {
            bannerAdManager.onResume();
        }
        // Only a showing dialog is resumed, which lets it refresh its views when the activity
        // comes back.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (bannerAdManager != null) {
            bannerAdManager.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a showing dialog is saved; onPostCreate rebuilds it from this key.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            outState.putBundle(KEY_UPGRADE_DIALOG_STATE, upgradeDialog.saveInstanceState());
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before teardown, so its window does not outlive the activity, and
        // onUpgradeDialogDismissed is not called during destruction.
        dismissUpgradeDialog();
        if (bannerAdManager != null) {
            bannerAdManager.onDestroy();
        }
        super.onDestroy();
    }
}
