/*
 * Lets the user start editing from either a video or a photo, taken with a camera app or picked
 * from a gallery, on top of the base video editor's flow. Two remote-config flags read in onCreate
 * choose the layout and how its two menu buttons behave: they open the source dialogs built in
 * onCreateDialog or system choosers. When a pick returns, resolveVideoUri turns the camera temp
 * file, the returned URI or the newest media-store image into the selected source. The copy task
 * made here yields filter results, which onVideoCopied sends to the base flow, to the advanced
 * editor or to a dialog offering both. photoTempPath and the two flags survive activity recreation
 * through the saved-state bundle.
 */
package com.mobile.bizo.videofilters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.GoogleApiAvailability;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.OnboardingDialog;
import com.mobile.bizo.key.LoadResult;
import com.mobile.bizo.videolibrary.CopyVideoTask;
import com.mobile.bizo.videolibrary.ProStatus;
import com.mobile.bizo.videolibrary.VideoEditor;
import com.mobile.bizo.videolibrary.VideoLibraryApp;
import com.mobile.bizo.widget.ButtonGroup;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclass of VideoEditor that reuses base state such as dialogPending, lastCopyResult,
 * loadingView, videoReady and adManagers, overriding its hooks for source choice, copy routing and
 * layout.
 */
public class FilterVideoEditor extends VideoEditor {

    /**
     * Dialog ids given to showDialog and matched in onCreateDialog; the two values differ, so each
     * dialog is built and cached on its own.
     */
    protected static final int DIALOG_MENU_SOURCES = 800000;
    protected static final int DIALOG_PHOTO_MENU_SOURCES = 800001;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    protected static final String PHOTO_TEMP_PATH_KEY = "photoTempPath";
    protected static final String MENU_SOURCES_ENABLED_KEY = "menuSourcesEnabled";
    protected static final String MENU_SOURCES2_ENABLED_KEY = "menuSources2Enabled";

    /**
     * When either flag is true, onCreate uses the sc2 layout and wires its two menu buttons.
     * menuSources2Enabled also makes those buttons open the in-app source dialogs rather than
     * system choosers.
     */
    protected boolean menuSourcesEnabled;
    protected boolean menuSources2Enabled;
    /**
     * Absolute path of the file given to the camera app as EXTRA_OUTPUT. It is set in
     * createCameraIntent, cleared before each new source dialog and read in resolveVideoUri. It is
     * saved with the instance state because the activity can be recreated while the camera app is
     * in front.
     */
    protected String photoTempPath;

    protected TextFitButton menuSourceVideoButton;
    protected TextFitButton menuSourcePhotoButton;

    /**
     * Creates a new empty file under files/cameraPictures. The prefix carries the local time to
     * the second, and createTempFile inserts a unique number before ".jpg", so two shots in the
     * same second still get distinct files.
     */
    private File createCameraPictureFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(getFilesDir(), "cameraPictures");
        // The result of mkdirs is ignored: it is false when the folder already exists, and if the
        // folder really can't be made, createTempFile throws an IOException that
        // createCameraIntent catches.
        storageDir.mkdirs();

        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Queries the external image store sorted by _ID descending, so the first row is the most
     * recently added image, and returns its DATA path. It returns null when the cursor is null or
     * empty, or when the query throws SecurityException, for example without storage permission.
     */
    private String getLastTakenImagePath() {
        try {
            String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, MediaStore.Images.Media._ID + " DESC");
            if (imageCursor != null && imageCursor.moveToFirst()) {
                String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                startManagingCursor(imageCursor);
                return fullPath;
            }
        } catch (SecurityException e) {
            Log.e("FilterVideoEditor", "getLastTakenImagePath exception", e);
        }

        return null;
    }

    /**
     * The runnable builds a chooser over an image GET_CONTENT intent and starts it for
     * REQUEST_PICK, or shows a toast when nothing resolves the chooser. The same runnable is
     * passed as both arguments, so the pick runs in whichever case
     * requestWriteExternalPermissionOrRun takes, and that method's boolean is returned.
     */
    protected boolean chooseImageFromGallery() {
        Runnable chooseRunnable = new Runnable() {
            @Override
            public void run() {
                Intent galleryIntent = createGalleryIntent();

                Intent intent = Intent.createChooser(galleryIntent, getString(R.string.select_picture));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_PICK);
                } else {
                    Toast.makeText(FilterVideoEditor.this, R.string.no_photo_gallery, Toast.LENGTH_LONG).show();
                }
            }
        };

        return requestWriteExternalPermissionOrRun(chooseRunnable, chooseRunnable);
    }

    @Override
    protected boolean handleVideoReady() {
        // Only when the base reports the video ready is FilterActivity's pending save task
        // cancelled; the base result is returned unchanged.
        boolean res = super.handleVideoReady();
        if (res) {
            FilterActivity.cancelSaveTask();
        }

        return res;
    }

    /**
     * Kept in a field so onDestroy can dismiss it if the activity ends while it is open.
     */
    protected AlertDialog simpleInterfaceDialog;

    /**
     * Path used when menuSources2Enabled is true. It marks a dialog as pending and an ad dialog as
     * requested, clears the stale camera path, and shows the photo-only or video source dialog
     * before ad loading starts.
     */
    protected void loadAdsAndShowDialog(boolean photo) {
        dialogPending = true;
        adDialogRequested = true;
        // As in onNewVideoRequested: no earlier camera file is picked up again.
        photoTempPath = null;
        showDialog(photo ? DIALOG_PHOTO_MENU_SOURCES : DIALOG_VIDEO_SOURCES);

        // Only AdManager instances begin loading here; other AbstractAdManager types in adManagers
        // are left as they are.
        for(AbstractAdManager adManager : adManagers) {
            if(adManager instanceof AdManager) {
                adManager.loadAd();
            }
        }
    }

    protected void showSimpleInterfaceChoice() {
        // Copied into a final local so both buttons act on the copy that was current when the
        // dialog was built. The simple button clears the field afterwards, and
        // openAdvancedInterface clears it on the advanced path.
        final CopyVideoTask.CopyVideoResult result = lastCopyResult;
        simpleInterfaceDialog = new AlertDialog.Builder(this).setTitle(R.string.simple_interface_choice_title)
                .setMessage(getString(R.string.simple_interface_choice_message1) + "\n" + getString(R.string.simple_interface_choice_message2))
                .setPositiveButton(R.string.simple_interface_choice_simple, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getApp().sendEvent("chosen_simple_interface");
                        // FilterVideoEditor.super calls VideoEditor's onVideoCopied directly.
                        // Calling the override in this class would route the copy back into the
                        // choice logic and could show this dialog again.
                        FilterVideoEditor.super.onVideoCopied(result.videoFile.getAbsolutePath(), result);

                        lastCopyResult = null;
                    }
                })
                .setNegativeButton(R.string.simple_interface_choice_advanced, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // User selected advanced interface
                        getApp().sendEvent("chosen_advanced_interface");

                        openAdvancedInterface(result.videoFile.getAbsolutePath(), result);
                    }
                }).setCancelable(false).create();

        simpleInterfaceDialog.show();
    }

    @Override
    protected void openGalleryActivity() {
        // Opens the filter-specific gallery activity in place of the base gallery.
        launchActivity(new Intent(getApplicationContext(), FilterGalleryActivity.class), true);
    }

    /**
     * Shows the consent form to non-pro users only when no reminder data is stored, consent wasn't
     * dismissed, a user age is known, GDPR is either not required or accepted, and no other dialog
     * is showing. Storing reminder data right after showing it makes the first check fail on later
     * calls, so the form appears once. Returns true only when shown.
     */
    protected boolean showOnboardingIfNeeded() {
        if (!ProStatus.isPro(this) && !FilterUsageManager.hasProReminderData(this) && !consentDismissed) {
            Integer age = AppLibraryActivity.getUserAge(this);
            if (age != null && (!AppLibraryActivity.isGDPRRequired(this) || AppLibraryActivity.isGDPRAccepted(this))) {
                if (activeDialog == null || !activeDialog.isShowing()) {
                    showConsentForm(true);
                    FilterUsageManager.saveProReminderData(FilterVideoEditor.this);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes version 2 and the update time only when the stored version differs, so the time marks
     * the first launch at version 2 and later launches don't change it. Dividing by 1000 stores
     * whole seconds: 5,250 ms becomes 5.
     */
    protected void markOnboardingShown() {
        if (FilterUsageManager.getNewFiltersVersion(this) != 2) {
            FilterUsageManager.setNewFiltersVersion(this, 2);
            FilterUsageManager.setNewFiltersVersionUpdate(this, System.currentTimeMillis() / 1000);
        }
    }

    @Override
    protected void onVideoEditorReady() {
        super.onVideoEditorReady();
    }

    @Override
    protected CopyVideoTask createCopyTask(Uri videoUri, File fileTo) {
        // Returning FilterCopyVideoTask makes results FiltersCopyVideoResult instances, which
        // onLoadResult, onVideoCopied and addFilterExtras check for or cast to.
        return new FilterCopyVideoTask(this, getString(R.string.copy_video_title), videoUri, fileTo);
    }

    @Override
    protected void onNewVideoRequested() {
        dialogPending = true;
        // Cleared so that a camera file from an earlier attempt can't be taken for the new pick in
        // resolveVideoUri; the four-source dialog follows.
        photoTempPath = null;
        showDialog(DIALOG_MENU_SOURCES);
    }

    @Override
    protected void onLoadResult(LoadResult loadResult) {
        // Load results made from a photo are only logged as an event and don't reach the base
        // handler. All other results, including null, go to super.
        boolean filterHandled = false;
        if(loadResult != null) {
            if(loadResult.getResult() instanceof FilterCopyVideoTask.FiltersCopyVideoResult && ((FilterCopyVideoTask.FiltersCopyVideoResult) loadResult.getResult()).videoFromPhoto) {
                filterHandled = true;
                getApp().sendEvent("loaded_photo");
            }
        }

        if(!filterHandled) {
            super.onLoadResult(loadResult);
        }
    }

    @Override
    protected void onVideoCopied(String videoPath, CopyVideoTask.CopyVideoResult result) {
        // The cast expects the FiltersCopyVideoResult produced by createCopyTask.
        FilterCopyVideoTask.FiltersCopyVideoResult filtersCopyVideoResult = (FilterCopyVideoTask.FiltersCopyVideoResult) result;
        boolean fromPhoto = filtersCopyVideoResult != null && filtersCopyVideoResult.videoFromPhoto;
        boolean timeline = filtersCopyVideoResult.getTimelineFramesProvider(this) != null;

        boolean advancedOnly = FirebaseHelper.getFCMBoolean(this, "disable_simple_interface", true);

        // Photo-based copies and copies without a timeline frames provider take the base path.
        // Otherwise the remote flag disable_simple_interface either opens the advanced editor at
        // once or, when false, parks the result and asks the user.
        if(fromPhoto || !timeline) {
            super.onVideoCopied(videoPath, result);
        } else {
            if(advancedOnly) {
                openAdvancedInterface(videoPath, result);
            } else {
                // Parked for showSimpleInterfaceChoice, which reads it when it builds the dialog.
                lastCopyResult = result;

                // Hide preview view until user chooses proper interface
                if(loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }

                showSimpleInterfaceChoice();
            }
        }
    }

    @Override
    protected void addFilterExtras(Intent intent, String videoPath, CopyVideoTask.CopyVideoResult result) {
        // Filter results also get videoFromPhoto and a serialized timeline frames provider. When
        // the result has none, a provider is built from the video path and duration, so the extra
        // is present for every filter result. Other result types get only the base extras.
        super.addFilterExtras(intent, videoPath, result);
        if (result instanceof FilterCopyVideoTask.FiltersCopyVideoResult) {
            FilterCopyVideoTask.FiltersCopyVideoResult filtersCopyVideoResult = (FilterCopyVideoTask.FiltersCopyVideoResult) result;

            intent.putExtra("videoFromPhoto", filtersCopyVideoResult.videoFromPhoto);
            TimelineFramesProvider timelineFramesProvider = filtersCopyVideoResult.getTimelineFramesProvider(getApplicationContext());
            if (timelineFramesProvider == null) {
                timelineFramesProvider = new TimelineFramesProvider(getApplicationContext(), result.videoFile.getAbsolutePath(), result.durationMs, null);
            }
            intent.putExtra("timelineFramesProvider", timelineFramesProvider.save());
        }
    }

    @Override
    protected void applyMenuBackground() {
        VideoLibraryApp app = (VideoLibraryApp) getApplication();

        // The remote string is trimmed and compared ignoring case, so " NEW2 " selects
        // menu_background_2. Any other value, including empty, keeps the base background.
        String menuBackground = FirebaseHelper.getFCMString(this, "menu_bg", "").trim();
        if("new1".equalsIgnoreCase(menuBackground)) {
            app.setMenuBackground(menuTarget, R.drawable.menu_background_1);
        } else if("new2".equalsIgnoreCase(menuBackground)) {
            app.setMenuBackground(menuTarget, R.drawable.menu_background_2);
        } else if("new3".equalsIgnoreCase(menuBackground)) {
            app.setMenuBackground(menuTarget, R.drawable.menu_background_3);
        } else {
            super.applyMenuBackground();
        }
    }

    @Override
    protected int getLayoutResource() {
        // Either flag selects sc2_video_editor, the layout that holds the two menu source buttons
        // onCreate looks up when a flag is set.
        return menuSourcesEnabled || menuSources2Enabled ? R.layout.sc2_video_editor : super.getLayoutResource();
    }

    @Override
    public OnboardingDialog createOnboardingDialog() {
        // Three pages, each with a drawable, a raw resource, a title string and a description
        // string.
        OnboardingDialog.Page[] pages = {new OnboardingDialog.Page(R.drawable.obanim_1, R.raw.onboarding_share, R.string.onboarding_share_title, R.string.onboarding_share_description),
                new OnboardingDialog.Page(R.drawable.obanim_2, R.raw.onboarding_choose, R.string.onboarding_choose_title, R.string.onboarding_choose_description),
                new OnboardingDialog.Page(R.drawable.obanim_3, R.raw.onboarding_filter, R.string.onboarding_filter_title, R.string.onboarding_filter_description)};

        return new OnboardingDialog(this, pages);
    }

    @Override
    protected void setupSourceButtonImage() {
        // After the base setup, adds top padding of 2% of the screen height and swaps in the sc2
        // video icon. On a 1920 px tall screen, 38.4 is cast down to 38 px. Nothing changes when
        // the view is absent.
        super.setupSourceButtonImage();
        if(sourceIconView != null) {
            sourceIconView.setPadding(0, (int) (getResources().getDisplayMetrics().heightPixels * 0.02f), 0, 0);
            sourceIconView.setImageResource(R.drawable.sc2_source_video);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only on return from the editor (REQUEST_EDIT) are the watermark, filter list and filter
        // info refreshed; other request codes get only the base handling.
        if(requestCode == REQUEST_EDIT) {
            dismissWatermark();
            refreshFilterList();
            showFilterInfo();
        }
    }

    @Override
    protected void onBillingSetupFinished(BillingResult billingResult) {
        super.onBillingSetupFinished(billingResult);
        // Only a non-null, non-OK result is logged, with its code, debug message and Google Play
        // services availability result. Null and OK results get only the base handling.
        if (billingResult != null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String message = new StringBuilder("billing setup failed, code=")
                    .append(billingResult.getResponseCode())
                    .append(", msg=")
                    .append(billingResult.getDebugMessage())
                    .append(", googlePlayServicesAvailable=")
                    .append(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this))
                    .toString();
            Log.w(this.getClass().getSimpleName(), message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On recreation the flags come from saved state, so the layout matches the one shown
        // before. On a fresh start they come from remote config.
        if (savedInstanceState != null) {
            menuSourcesEnabled = savedInstanceState.getBoolean(MENU_SOURCES_ENABLED_KEY);
            menuSources2Enabled = savedInstanceState.getBoolean(MENU_SOURCES2_ENABLED_KEY);
        } else {
            menuSourcesEnabled = FirebaseHelper.getFCMBoolean(this, "menu_sources_enabled", false);
            menuSources2Enabled = FirebaseHelper.getFCMBoolean(this, "menu_sources2_enabled", true);
        }
        // The flags are set before super.onCreate, so they already hold their values if the base
        // setup consults getLayoutResource.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored after super.onCreate so a pending camera capture can still be resolved when
            // its result arrives.
            photoTempPath = savedInstanceState.getString(PHOTO_TEMP_PATH_KEY);
        }
        markOnboardingShown();

        if (menuSourcesEnabled || menuSources2Enabled) {
            menuSourceVideoButton = (TextFitButton) findViewById(R.id.menu_source_video_button);
            menuSourceVideoButton.setMaxLines(2);
            menuSourceVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuSources2Enabled) {
                        loadAdsAndShowDialog(false);
                    } else {
                        // For video, the gallery intent's apps are listed as initial intents and
                        // the chooser is built over the capture intent, all under REQUEST_CAPTURE.
                        Intent videoChooser = openVideoGalleryIntent();
                        Intent cameraIntent = createVideoCaptureIntent();
                        Intent chooser = createChooserWithInitialIntents(videoChooser, cameraIntent, getString(R.string.select_video));
                        startActivityForResult(chooser, REQUEST_CAPTURE);
                    }

                    getApp().sendEvent("opened_MenuSourceVideoChooser");
                }
            });

            menuSourcePhotoButton = (TextFitButton) findViewById(R.id.menu_source_photo_button);
            menuSourcePhotoButton.setMaxLines(2);
            menuSourcePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuSources2Enabled) {
                        loadAdsAndShowDialog(true);
                    } else {
                        Intent cameraIntent = createCameraIntent();
                        Intent galleryIntent = createGalleryIntent();
                        Intent chooser = createChooserWithInitialIntents(cameraIntent, galleryIntent, getString(R.string.select_picture));
                        startActivityForResult(chooser, REQUEST_CAPTURE);
                    }

                    getApp().sendEvent("opened_MenuSourcePhotoChooser");
                }
            });

            // Button height is 16.25% of the screen height on tablets and 26% otherwise. Each
            // weight is 1.58 (video) or 1.19 (photo) times that height, divided by the screen
            // width, times 1000, capped at 500. A 1600×2560 tablet gives a height of 416, so
            // weights of about 410.8 and 309.4. On a 1080×1920 phone both weights exceed the cap
            // and end up equal at 500.
            float scale = isTablet() ? 0.1625f : 0.26f;
            float buttonHeight = scale * getResources().getDisplayMetrics().heightPixels;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuSourceVideoButton.getLayoutParams();
            layoutParams.weight = Math.min(1.58f * buttonHeight / getResources().getDisplayMetrics().widthPixels * 1000f, 500);
            menuSourceVideoButton.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) menuSourcePhotoButton.getLayoutParams();
            layoutParams.weight = Math.min(1.19f * buttonHeight / getResources().getDisplayMetrics().widthPixels * 1000f, 500);
            menuSourcePhotoButton.setLayoutParams(layoutParams);

            ButtonGroup menuSourceButtons = new ButtonGroup(50f);
            menuSourceButtons.arrange(menuSourceVideoButton, menuSourcePhotoButton);
        }

        // Background work starts after the UI is set up: a promo job is scheduled, the free unlock
        // is updated and a migration task is created.
        PromoFilterManager.scheduleJob(this, AppLibraryApp.BG_TASK_DELAY_SHORT);
        FilterUsageManager.updateFreeUnlock(this);
        new MigrationTask(this);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Builds a title-less square dialog with four source tiles. Its side is min(90% of width,
        // 85% of height), so a 1080×1920 screen gives min(972, 1632) = 972 px.
        if (id == DIALOG_MENU_SOURCES) {
            ViewGroup content = (ViewGroup) getLayoutInflater().inflate(R.layout.sc2_menu_sources_dialog, null);

            ViewGroup videoSourceButton = (ViewGroup) content.findViewById(R.id.source_video_button);
            videoSourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tile starts its action and then calls dismissDialog, which hides the
                    // managed dialog but keeps it cached for the next showDialog.
                    openVideoGallery();
                    dismissDialog(DIALOG_MENU_SOURCES);
                }
            });
            TextFitTextView videoSourceTextView = (TextFitTextView) content.findViewById(R.id.source_video_text);
            videoSourceTextView.setMaxLines(1);

            ViewGroup cameraSourceButton = (ViewGroup) content.findViewById(R.id.source_camera_button);
            cameraSourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVideoCapture();
                    dismissDialog(DIALOG_MENU_SOURCES);
                }
            });
            TextFitTextView cameraSourceTextView = (TextFitTextView) content.findViewById(R.id.source_camera_text);
            cameraSourceTextView.setMaxLines(1);

            ViewGroup photoCameraSourceButton = (ViewGroup) content.findViewById(R.id.source_photo_camera_button);
            photoCameraSourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCameraCapture();
                    dismissDialog(DIALOG_MENU_SOURCES);
                }
            });
            TextFitTextView photoCameraSourceTextView = (TextFitTextView) content.findViewById(R.id.source_photo_camera_text);
            photoCameraSourceTextView.setMaxLines(1);

            ViewGroup photoGallerySourceButton = (ViewGroup) content.findViewById(R.id.source_photo_gallery_button);
            photoGallerySourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseImageFromGallery();
                    dismissDialog(DIALOG_MENU_SOURCES);
                }
            });
            TextFitTextView photoGallerySourceTextView = (TextFitTextView) content.findViewById(R.id.source_photo_gallery_text);
            photoGallerySourceTextView.setMaxLines(1);

            ButtonGroup buttons = new ButtonGroup();
            buttons.arrange(videoSourceTextView, cameraSourceTextView, photoCameraSourceTextView, photoGallerySourceTextView);

            int size = (int) Math.min(0.9f * getResources().getDisplayMetrics().widthPixels, 0.85f * getResources().getDisplayMetrics().heightPixels);

            Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
            d.setContentView(content, layoutParams);

            return d;
        } else if (id == DIALOG_PHOTO_MENU_SOURCES) {
            ViewGroup content = (ViewGroup) getLayoutInflater().inflate(R.layout.sc2_menu_photo_sources_dialog, null);

            ViewGroup photoCameraSourceButton = (ViewGroup) content.findViewById(R.id.source_photo_camera_button);
            photoCameraSourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCameraCapture();
                    dismissDialog(DIALOG_PHOTO_MENU_SOURCES);
                }
            });
            TextFitTextView photoCameraSourceTextView = (TextFitTextView) content.findViewById(R.id.source_photo_camera_text);
            photoCameraSourceTextView.setMaxLines(1);

            ViewGroup photoGallerySourceButton = (ViewGroup) content.findViewById(R.id.source_photo_gallery_button);
            photoGallerySourceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseImageFromGallery();
                    dismissDialog(DIALOG_PHOTO_MENU_SOURCES);
                }
            });
            TextFitTextView photoGallerySourceTextView = (TextFitTextView) content.findViewById(R.id.source_photo_gallery_text);
            photoGallerySourceTextView.setMaxLines(1);

            ButtonGroup buttons = new ButtonGroup();
            buttons.arrange(photoCameraSourceTextView, photoGallerySourceTextView);

            int width = (int) ((isTablet() ? 0.9f : 0.6f) * getResources().getDisplayMetrics().widthPixels);

            Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, (int) (width * 0.6f));
            d.setContentView(content, layoutParams);

            return d;
        }

        // Any other id, such as DIALOG_VIDEO_SOURCES, is built by the base class.
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window isn't left on a destroyed
        // activity.
        dismissSimpleInterfaceDialog();

        super.onDestroy();
    }

    @Override
    protected void onLaunchPurchaseException(Throwable th) {
        super.onLaunchPurchaseException(th);
        String message = "billing purchase failed";
        Log.w(this.getClass().getSimpleName(), message, th);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flags are saved together with photoTempPath so a recreated activity keeps the same
        // layout and can still find the camera output file.
        outState.putString(PHOTO_TEMP_PATH_KEY, photoTempPath);
        outState.putBoolean(MENU_SOURCES_ENABLED_KEY, menuSourcesEnabled);
        outState.putBoolean(MENU_SOURCES2_ENABLED_KEY, menuSources2Enabled);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returns the capture intent even when no camera app resolves it or the file can't be made; in
     * those cases it carries no EXTRA_OUTPUT. When it resolves, the camera-app timestamp is
     * recorded first, and resolveVideoUri later compares media-store images against it.
     */
    protected Intent createCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            FilterUsageManager.createCameraAppTimestamp(this);
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createCameraPictureFile();
                photoTempPath = photoFile.getAbsolutePath();
                // The URI is served under the authority formed by the package name plus
                // ".cameraprovider", so the camera app can write to an app-private file.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".cameraprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } catch (IOException ex) {
                // Error occurred while creating the File
                com.mobile.bizo.common.Log.e("MainActivity", "Cannot create photo file", ex);
                // Reset so that resolveVideoUri doesn't look for a file that was never created.
                photoTempPath = null;
            }
        }

        return takePictureIntent;
    }

    @Override
    protected boolean canUseFilters() {
        // Filters are usable only when the base allows them and the filter gallery is empty.
        return super.canUseFilters() && FilterGalleryActivity.isGalleryEmpty(this);
    }

    protected Intent createGalleryIntent() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        return galleryIntent;
    }

    /**
     * Each activity that answers intentWithExtras is offered through its package's launch intent,
     * given the same action and type, as an initial intent. These entries appear alongside the
     * chooser's own targets for originalIntent. Packages with no launch intent are skipped.
     */
    protected Intent createChooserWithInitialIntents(Intent intentWithExtras, Intent originalIntent, String title) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intentWithExtras, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resInfo : resolveInfoList) {
            String packageName = resInfo.activityInfo.packageName;

            // Each matching app is offered through its launch intent with the original action and type
            Intent targetedShareIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (targetedShareIntent != null) {
                targetedShareIntent.setAction(intentWithExtras.getAction());
                targetedShareIntent.setType(intentWithExtras.getType());
                targetedShareIntents.add(targetedShareIntent);
            }
        }

        Intent chooserIntent = Intent.createChooser(originalIntent, title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[] {}));

        return chooserIntent;
    }

    public FiltersApp getFiltersApp() {
        return (FiltersApp) getApp();
    }

    /**
     * Any failure is ignored, including the case where the dialog was never created, so onDestroy
     * always reaches super.onDestroy.
     */
    protected void dismissSimpleInterfaceDialog() {
        try {
            simpleInterfaceDialog.dismiss();
        } catch (Throwable t) {
        }
    }

    protected void openAdvancedInterface(String videoPath, CopyVideoTask.CopyVideoResult result) {
        // Clears the parked copy result and the ready flag before handing the video to the
        // advanced intent from FiltersApp.
        lastCopyResult = null;
        videoReady = false;

        // Hide loading view
        if(loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }

        Intent intent = getFiltersApp().createAdvancedIntent();
        launchVideoEditor(intent, videoPath, result);
    }

    @Override
    protected void resolveVideoUri(Intent data) {
        File photoFile = photoTempPath != null ? new File(photoTempPath) : null;
        Uri videoUri;
        if (photoFile != null && photoFile.length() > 0) {
            videoUri = Uri.fromFile(photoFile);
        } else {
            // A camera app that wrote nothing leaves a zero-length file, which is deleted before
            // the returned data is tried.
            if (photoFile != null) {
                photoFile.delete();
            }
            videoUri = data != null ? data.getData() : null;
            if (videoUri == null) {
                // Fall back to the newest image in the media store
                String lastTakenImagePath = getLastTakenImagePath();
                if (lastTakenImagePath != null) {
                    photoFile = new File(lastTakenImagePath);
                    // With a stored camera timestamp of 1000, an image stamped 999 is rejected and
                    // one stamped 1000 is accepted.
                    long photoTimestamp = FilterUsageManager.getFileTimestamp(photoFile);
                    long cameraTimestamp = FilterUsageManager.getCameraAppTimestamp(this);
                    // The newest image is accepted only if its file timestamp is positive and not
                    // earlier than the stored camera-app timestamp. Otherwise the URI stays null.
                    if (photoTimestamp > 0 && photoTimestamp >= cameraTimestamp) {
                        videoUri = Uri.fromFile(photoFile);
                    }
                }
            }
        }

        setSelectedVideo(videoUri);
    }

    /**
     * createCameraIntent runs first, so the timestamp and temp file are set up only when a camera
     * app resolves. Returns false and shows a toast when none does.
     */
    protected boolean startCameraCapture() {
        Intent cameraIntent = createCameraIntent();
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, REQUEST_CAPTURE);
            return true;
        } else {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Unchecked exception that wraps the cause of a failed billing purchase.
     */
    public static class BillingPurchaseException extends RuntimeException {

        public BillingPurchaseException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Unchecked exception that carries a text message describing a billing setup failure.
     */
    public static class BillingSetupException extends RuntimeException {

        public BillingSetupException(String detailMessage) {
            super(detailMessage);
        }
    }
}
