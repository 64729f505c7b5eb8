/*
 * Runs the main menu's path from a chosen source to the editor. The source button shows a managed
 * choice dialog, and the gallery or camera returns a uri through onActivityResult.
 * setSelectedVideo then runs a CopyVideoTask through copyController, and onCopyFinished stores the
 * result and launches the editor. lastCopyResult and videoReady hold the hand-off: both are saved
 * in the instance bundle, and a running copy task passes across a configuration change through
 * onRetainNonConfigurationInstance, so a copy still opens after recreation. A billing client
 * started in onCreate restores a paid subscription, and the ad managers follow the activity
 * lifecycle.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.OnboardingDialog;
import com.mobile.bizo.key.CallbackTask;
import com.mobile.bizo.key.LoadResult;
import com.mobile.bizo.key.TaskController;
import com.mobile.bizo.key.TaskListener;
import com.mobile.bizo.key.TaskResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's main menu: picks a video (or photo) from a source, copies it into the app with
 * progress and opens the editor screen with it. Also opens the gallery, the about screen and the
 * upgrade offer, and runs the first-start dialogs (onboarding, age, consent).
 */
public class VideoEditor extends BaseMusicActivity {
    /** The plain video source choice: gallery or camera. */
    protected static final int DIALOG_VIDEO_SOURCES = 739323;

    /**
     * Request codes for the gallery pick, the camera capture and the editor screen; only the first
     * two are acted on in onActivityResult.
     */
    protected static final int REQUEST_PICK = 1234;
    protected static final int REQUEST_CAPTURE = 1235;
    protected static final int REQUEST_EDIT = 1236;

    /**
     * Bundle keys under which onSaveInstanceState keeps the pending copy and its ready flag for
     * onCreate.
     */
    protected static final String COPY_RESULT_KEY = "copyResult";
    protected static final String VIDEO_READY_KEY = "videoReady";
    /**
     * This screen's private preferences; they hold only whether the onboarding was shown.
     */
    private static final String PREFERENCES_NAME = "videoEditor";
    private static final String ONBOARDING_SHOWN_KEY = "onboardingShown";

    /** A dialog of this screen is up, so no startup dialog may cover it. */
    protected boolean dialogPending;
    /** The menu's ad is loading and shows when the picked video opens. */
    protected boolean adDialogRequested;
    /**
     * Filled by initAdManagers. Each manager gets onResume, onPause and onDestroy from this
     * activity, and launchVideoEditor passes them all to AdHelper.showFirstAvailableAd.
     */
    protected List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
    /** The copy waiting to be opened; kept across recreation. */
    protected CopyVideoTask.CopyVideoResult lastCopyResult;
    /**
     * True from a successful copy until launchVideoEditor clears it, so a recreation opens the
     * editor only if it has not been opened yet.
     */
    protected boolean videoReady;
    /**
     * Set once the consent dialog closes by any path, including a cancel that records no answer.
     */
    protected boolean consentDismissed;
    /**
     * The startup or consent dialog last shown; onStart checks it before showing more, and
     * onDestroy dismisses it.
     */
    protected Dialog activeDialog;
    protected View loadingView;
    protected View menuTarget;
    protected ImageView sourceIconView;
    protected View upgradeButton;

    /**
     * copyTask is non-null only while a copy runs: setSelectedVideo sets it, and it is cleared
     * when the controller reports finish or cancel.
     */
    protected TaskController copyController;
    protected CallbackTask copyTask;
    protected BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons, the icon view and the upgrade view are null-checked where used, so a layout
        // from an overriding getLayoutResource may leave them out.
        setContentView(getLayoutResource());
        menuTarget = findViewById(R.id.menu_root);
        loadingView = findViewById(R.id.menu_loading);
        sourceIconView = findViewById(R.id.menu_source_icon);
        upgradeButton = findViewById(R.id.menu_upgrade_button);

        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.menu_source_button) {
                    onNewVideoRequested();
                } else if (id == R.id.menu_gallery_button) {
                    openGalleryActivity();
                } else if (id == R.id.menu_about_button) {
                    launchActivity(new Intent(VideoEditor.this, AboutActivity.class), true);
                } else if (id == R.id.menu_upgrade_button) {
                    launchPurchase();
                }
            }
        };
        // One listener serves all four buttons and tells them apart by view id.
        for (int id : new int[]{R.id.menu_source_button, R.id.menu_gallery_button, R.id.menu_about_button, R.id.menu_upgrade_button}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(menuListener);
            }
        }
        updateViews();

        // Restored after updateViews but before onVideoEditorReady, which needs these values to
        // reopen a copy that finished before the recreation.
        if (savedInstanceState != null) {
            lastCopyResult = (CopyVideoTask.CopyVideoResult) savedInstanceState.getSerializable(COPY_RESULT_KEY);
            videoReady = savedInstanceState.getBoolean(VIDEO_READY_KEY);
        }
        applyMenuBackground();
        setupSourceButtonImage();

        copyController = new TaskController(this, new TaskListener() {
            @Override
            public void onProgress(String message, Integer progress) {
            }

            @Override
            public void onFinished(TaskResult result) {
                copyTask = null;
                onCopyFinished(result);
            }

            @Override
            public void onCancelled() {
                copyTask = null;
            }
        }, 100, true);
        // A copy still running from before a configuration change reports to this instance.
        copyTask = (CallbackTask) getLastNonConfigurationInstance();
        // On a fresh start there is no retained instance, so copyTask is null.
        copyController.attach(copyTask);

        // Billing and the ready hook come last, after the controller exists, because
        // handleVideoReady may launch the editor at once.
        setupBilling();
        onVideoEditorReady();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands a running copy to the next instance; a null copyTask means nothing carries over.
        return copyTask;
    }

    protected int getLayoutResource() {
        return R.layout.video_editor;
    }

    protected void applyMenuBackground() {
        getApp().setMenuBackground(menuTarget, R.drawable.menu_background);
    }

    protected void setupSourceButtonImage() {
        if (sourceIconView != null) {
            sourceIconView.setImageResource(R.drawable.menu_source_icon);
        }
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        if (upgradeButton != null) {
            // The stored pro flag is read on every call, and pro users get the upgrade button
            // hidden.
            upgradeButton.setVisibility(ProStatus.isPro(this) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called once the menu is built; a video copied before a recreation opens now.
     */
    protected void onVideoEditorReady() {
        handleVideoReady();
    }

    // --- startup dialogs

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped while the source dialog or a startup dialog is up, so two dialogs never stack.
        if (!dialogPending && (activeDialog == null || !activeDialog.isShowing())) {
            showOnboardingIfNeeded();
        }
    }

    /**
     * What an app shows on each start once the first-start dialogs are done; returns whether it
     * showed something.
     */
    protected boolean showOnboardingIfNeeded() {
        return false;
    }

    /**
     * First start: the onboarding pages, then the age question. Later starts ask the age while it
     * is unknown, and offer the upgrade to a free user who can no longer use the filters freely.
     */
    @Override
    protected void showStartupDialog() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // The flag is written before showing, so the onboarding appears at most once, even if the
        // app is closed while it is open.
        OnboardingDialog onboarding = preferences.getBoolean(ONBOARDING_SHOWN_KEY, false) ? null : createOnboardingDialog();
        if (onboarding != null) {
            preferences.edit().putBoolean(ONBOARDING_SHOWN_KEY, true).apply();
            onboarding.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Chains the age question after the onboarding, however the onboarding is
                    // closed.
                    showUserAgeDialog(false, false);
                }
            });
            activeDialog = onboarding;
            onboarding.show();
        } else if (AppLibraryActivity.getUserAge(this) == null) {
            showUserAgeDialog(false, false);
        } else if (!ProStatus.isPro(this) && !canUseFilters()) {
            showUpgradeDialog(true);
        }
    }

    /**
     * The app's onboarding pages; null when it has none.
     */
    public OnboardingDialog createOnboardingDialog() {
        return null;
    }

    /**
     * Apps override this; returning true keeps the startup upgrade offer off.
     */
    protected boolean canUseFilters() {
        return true;
    }

    /**
     * Asks whether ads may be personalized; the answer goes to the library's settings.
     */
    protected void showConsentForm(boolean cancelable) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes stores true and No stores false; a back-press on a cancelable form stores
                // nothing.
                AppLibraryActivity.setPersonalizedAdsAccepted(VideoEditor.this, which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        activeDialog = new AlertDialog.Builder(this).setTitle(R.string.consent_title).setMessage(R.string.consent_message)
                .setPositiveButton(R.string.consent_yes, listener).setNegativeButton(R.string.consent_no, listener)
                .setCancelable(cancelable).create();
        activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                consentDismissed = true;
            }
        });
        activeDialog.show();
    }

    // --- sources

    protected void onNewVideoRequested() {
        // Set before showing so onStart will not add a startup dialog over it; the dismiss
        // listener from onPrepareDialog clears it.
        dialogPending = true;
        showDialog(DIALOG_VIDEO_SOURCES);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == DIALOG_VIDEO_SOURCES) {
            String[] sources = {getString(R.string.source_video), getString(R.string.source_camera)};
            return new AlertDialog.Builder(this).setItems(sources, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 is the gallery; the only other item, 1, is the camera.
                    if (which == 0) {
                        openVideoGallery();
                    } else {
                        startVideoCapture();
                    }
                }
            }).create();
        }
        // Other ids get no dialog from this screen.
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        // Set on every showing of every managed dialog, since a managed dialog is built once and
        // reused.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogPending = false;
            }
        });
    }

    public Intent openVideoGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        return intent;
    }

    public Intent createVideoCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    public void openVideoGallery() {
        // The gallery path waits for the storage permission; a denial shows a toast and no picker.
        requestWriteExternalPermissionOrRun(new Runnable() {
            @Override
            public void run() {
                Intent intent = openVideoGalleryIntent();
                // A chooser is launched only when some app handles the intent; otherwise the user
                // sees a toast and nothing starts.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_video)), REQUEST_PICK);
                } else {
                    Toast.makeText(VideoEditor.this, R.string.no_video_gallery, Toast.LENGTH_LONG).show();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoEditor.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Unlike the gallery path, the camera path asks for no permission first.
     */
    public void startVideoCapture() {
        Intent intent = createVideoCaptureIntent();
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } else {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and the editor's own result are ignored here.
        if ((requestCode == REQUEST_PICK || requestCode == REQUEST_CAPTURE) && resultCode == RESULT_OK) {
            resolveVideoUri(data);
        }
    }

    /**
     * Finds the picked media in a source's answer and copies it.
     */
    protected void resolveVideoUri(Intent data) {
        // A missing intent or uri passes null on, which setSelectedVideo reports as a copy error.
        setSelectedVideo(data != null ? data.getData() : null);
    }

    // --- copying

    public void setSelectedVideo(Uri uri) {
        if (uri == null) {
            Toast.makeText(this, R.string.copy_video_error, Toast.LENGTH_LONG).show();
            return;
        }
        // The old hand-off state is dropped first, so a stale copy cannot open while the new one
        // runs.
        videoReady = false;
        lastCopyResult = null;
        CopyVideoTask task = createCopyTask(uri, StorageHelper.getWorkDir(this));
        // copyTask is set before execute, so a recreation during the copy retains it.
        copyTask = task;
        copyController.execute(task);
    }

    protected CopyVideoTask createCopyTask(Uri videoUri, File destDir) {
        return new CopyVideoTask(this, getString(R.string.copy_video_title), videoUri, destDir);
    }

    protected void onCopyFinished(TaskResult result) {
        LoadResult loadResult;
        // A plain TaskResult is rewrapped as a LoadResult with the same flags, error and result,
        // so onLoadResult always gets one type.
        if (result instanceof LoadResult) {
            loadResult = (LoadResult) result;
        } else {
            loadResult = new LoadResult(result.isCompleted(), result.isSuccessful(), result.getError());
            loadResult.setData(result.getResult());
        }
        onLoadResult(loadResult);
        // Only a successful copy whose result is a CopyVideoResult opens the editor; any other
        // successful result is only reported.
        if (loadResult.isSuccessful() && loadResult.getResult() instanceof CopyVideoTask.CopyVideoResult) {
            lastCopyResult = (CopyVideoTask.CopyVideoResult) loadResult.getResult();
            videoReady = true;
            handleVideoReady();
        }
    }

    /**
     * Reports a finished copy: a failure to the user, a success to the app's events.
     */
    protected void onLoadResult(LoadResult loadResult) {
        // A null result is treated like a failure.
        if (loadResult == null || !loadResult.isSuccessful()) {
            Toast.makeText(this, R.string.copy_video_error, Toast.LENGTH_LONG).show();
            getApp().sendEvent("load_failed");
        } else {
            getApp().sendEvent("loaded_video");
        }
    }

    /**
     * Opens the copied video when one is waiting; returns whether one was.
     */
    protected boolean handleVideoReady() {
        // Both must hold: a restored result with videoReady false was already opened.
        if (!videoReady || lastCopyResult == null) {
            return false;
        }
        onVideoCopied(lastCopyResult.videoFile.getAbsolutePath(), lastCopyResult);
        return true;
    }

    protected void onVideoCopied(String videoPath, CopyVideoTask.CopyVideoResult result) {
        launchVideoEditor(getApp().createEditorIntent(), videoPath, result);
    }

    /**
     * Opens the editor screen with the copied video; the menu's ad, if one loaded, shows first.
     */
    protected void launchVideoEditor(Intent intent, String videoPath, CopyVideoTask.CopyVideoResult result) {
        // Cleared first, so returning to or recreating this screen does not open the same copy
        // again; lastCopyResult itself is kept.
        videoReady = false;
        addFilterExtras(intent, videoPath, result);
        if (adDialogRequested) {
            // Reset before the call, so each request leads to at most one ad attempt.
            adDialogRequested = false;
            AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(this, "menu"), adManagers.toArray(new IAdManager[0]));
        }
        startActivityForResult(intent, REQUEST_EDIT);
    }

    protected void addFilterExtras(Intent intent, String videoPath, CopyVideoTask.CopyVideoResult result) {
        // The editor reads the copied file's path and its duration in milliseconds from these
        // extras.
        intent.putExtra("source_video_filepath", videoPath);
        intent.putExtra("video_duration_ms", result.durationMs);
    }

    // --- after the editor

    protected void dismissWatermark() {
        updateWatermarkView();
    }

    protected void refreshFilterList() {
        // Re-runs updateViews, which also re-checks the upgrade button.
        updateViews();
    }

    /**
     * Apps with a filter info panel show it here.
     */
    protected void showFilterInfo() {
    }

    /**
     * Apps with a gallery screen open it here.
     */
    protected void openGalleryActivity() {
    }

    // --- ads and billing

    @Override
    protected void initAdManagers() {
        // The menu's only ad manager, using the menu ad unit id.
        adManagers.add(new AdManager(this, getString(R.string.menu_ad_unit_id), null, true));
    }

    /**
     * Restores a purchase the store already knows of; off a device the store answers unpaid.
     */
    protected void setupBilling() {
        // Purchase updates from this client are ignored; purchases are handled only by the query
        // run once setup finishes.
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }
        }).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                // The setup callback is moved to the UI thread before any UI work.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoEditor.this.onBillingSetupFinished(billingResult);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    protected void onBillingSetupFinished(BillingResult billingResult) {
        // Skips a failed setup and a client already ended in onDestroy, which nulls billingClient.
        if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || billingClient == null) {
            return;
        }
        // Only subscriptions are queried; one-time purchases are not looked at here.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        for (Purchase purchase : purchases) {
                            // Pending purchases are skipped. The first paid one records premium
                            // and trial use, refreshes the UI on the main thread and ends the
                            // loop.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                PremiumState.setPurchased(VideoEditor.this);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPurchaseStateChanged(false, false);
                                    }
                                });
                                return;
                            }
                        }
                    }
                });
    }

    protected void launchPurchase() {
        try {
            // The upgrade dialog is the purchase entry point; a runtime failure while opening it
            // becomes a toast naming the product.
            showUpgradeDialog(false);
        } catch (RuntimeException e) {
            onLaunchPurchaseException(e);
        }
    }

    protected void onLaunchPurchaseException(Throwable th) {
        Toast.makeText(this, getString(R.string.purchase_unavailable, getString(R.string.upgrade_product_name)), Toast.LENGTH_LONG).show();
    }

    // --- lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        // Ad managers resume after the activity and pause before it, so the two mirror each other.
        for (AbstractAdManager adManager : adManagers) {
            adManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        for (AbstractAdManager adManager : adManagers) {
            adManager.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // lastCopyResult must stay Serializable for this bundle entry.
        outState.putSerializable(COPY_RESULT_KEY, lastCopyResult);
        outState.putBoolean(VIDEO_READY_KEY, videoReady);
    }

    @Override
    protected void onDestroy() {
        // A running copyTask has already been handed to any next instance through
        // onRetainNonConfigurationInstance before this teardown.
        copyController.release();
        if (activeDialog != null && activeDialog.isShowing()) {
            // Dismissing a showing dialog here keeps it from outliving its window.
            activeDialog.dismiss();
        }
        for (AbstractAdManager adManager : adManagers) {
            adManager.onDestroy();
        }
        if (billingClient != null) {
            billingClient.endConnection();
            // Nulled so that a late setup callback returns early in onBillingSetupFinished.
            billingClient = null;
        }
        super.onDestroy();
    }
}
