/*
 * Shows one image given by a Uri in the launching Intent, with a banner ad and an overlay panel of
 * share and delete buttons. A tap on the image shows or hides that panel. Delete asks for
 * confirmation in a managed dialog, tries the file behind the Uri, falls back to the content
 * resolver and closes the screen on success. Share prefers a FileProvider Uri for the file and
 * otherwise sends the original Uri through an ACTION_SEND chooser.
 */
package com.mobile.bizo.videofilters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdSize;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.videolibrary.BaseActivity;

import java.io.File;
import java.io.FileInputStream;

public class ViewerPhotoActivity extends BaseActivity {
    private static final String EXTRA_INTERNAL_PHOTO =
            "internalPhoto";

    public static final String EXTRA_PHOTO_URI = "photoUri";

    /**
     * Builds the Intent that onCreate reads; the Uri travels as a Parcelable extra.
     */
    public static Intent createIntent(Context context, Uri photoUri, boolean internalPhoto) {
        Intent i = new Intent(context, ViewerPhotoActivity.class);
        i.putExtra(EXTRA_PHOTO_URI, photoUri);
        i.putExtra(EXTRA_INTERNAL_PHOTO, internalPhoto);
        return i;
    }

    /**
     * Request code for the share chooser and id of the delete confirmation dialog passed to
     * showDialog.
     */
    protected static final int REQUEST_SHARE = 0x129;
    protected static final int DIALOG_DELETE_CONFIRM = 0x393;

    protected ImageView photoView;
    protected ViewGroup overlayPanel;
    protected ViewGroup photoContainer;
    protected View shareButton;
    protected View deleteButton;
    protected ViewGroup adContainer;

    protected Uri photoUri;
    protected boolean internalPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_photo_layout);

        photoView = findViewById(R.id.photo_image);
        overlayPanel = findViewById(R.id.overlay_layout);
        photoContainer = findViewById(R.id.photo_layout);
        shareButton = findViewById(R.id.share_im_button);
        deleteButton = findViewById(R.id.delete_button);
        adContainer = findViewById(R.id.ad_layout);

        photoUri = getIntent().getParcelableExtra(EXTRA_PHOTO_URI);
        internalPhoto = getIntent().getBooleanExtra(EXTRA_INTERNAL_PHOTO, false);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean visible = overlayPanel.getVisibility() == View.VISIBLE;
                overlayPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        });

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoContainer.getLayoutParams();
        // Weight 100 on tablets and 150 otherwise, giving the photo a larger share of the layout
        // on phones.
        params.weight = 100f * (isTablet() ? 1f : 1.5f);
        photoContainer.setLayoutParams(params);

        // An empty listener still makes the container clickable, so taps on it are absorbed there
        // instead of passing to its parent.
        photoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //delete
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoUri != null) {
                    showDialog(DIALOG_DELETE_CONFIRM);
                }
            }
        });

        //share
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoUri != null) {
                    sharePhoto();
                }
            }
        });

        setRootViewId(R.id.root_layout);

        initBannerAd(((FiltersApp) getApplication()).getFirstAdUnitId(), AdSize.BANNER, adContainer, true);

        photoView.setImageURI(photoUri);
        // No drawable after setImageURI means the image could not be loaded; the screen stays open
        // and only shows a message.
        if (photoView.getDrawable() == null) {
            Toast.makeText(this, R.string.delete_photo_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case DIALOG_DELETE_CONFIRM:
                // Yes deletes the photo; No only dismisses the dialog.
                return new AlertDialog.Builder(this).setMessage(R.string.delete_photo_text).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhoto();
                    }
                }).setNegativeButton(android.R.string.no, null).create();
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        // Clears the image so the view drops its drawable before the activity goes away.
        photoView.setImageURI(null);
        super.onDestroy();
    }

    /**
     * Tries the file path first; any failure there counts as not deleted rather than as an error.
     * After a file delete, the media scanner rescans the path so media listings drop it. Otherwise
     * the content resolver delete counts only when exactly one row was removed. A RuntimeException
     * there closes the screen with an error toast. If neither route deletes anything, the screen
     * stays open with no message.
     */
    protected void deletePhoto() {
        boolean deleted = false;
        String filePath = null;
        try {
            filePath = FileHelper.getPathFromUri(this, photoUri);
            if (!TextUtils.isEmpty(filePath)) {
                File photo = new File(filePath);
                deleted = photo.delete();
            }
        } catch (Exception e) {
            deleted = false;
        }

        if (deleted) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{filePath}, new String[]{"image/*"}, null);
            } catch (Exception e) {
                // Ignore
            }
        }

        try {
            if (!deleted) {
                // Fall back to deleting through the content resolver
                int deletedRows = getContentResolver().delete(photoUri, null, null);
                if (deletedRows == 1) {
                    deleted = true;
                }
            }
        } catch (RuntimeException re) {
            finish();
            Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (deleted) {
            getLogger().log("ViewerPhotoActivity photoDeleted, uri=" + photoUri);
            finish();
        }
    }

    protected void sharePhoto() {
        Uri shareUri = null;
        // Opening a stream checks that the file can be read. That check failing, or FileProvider
        // rejecting the file (for example a path outside its configured roots), leaves shareUri
        // null, so the original Uri is shared. The authority is the package name plus
        // .shareprovider.
        String filePath = FileHelper.getPathFromUri(this, photoUri);
        if (!TextUtils.isEmpty(filePath)) {
            File photoFile = new File(filePath);
            FileInputStream photoFileStream = null;
            try {
                photoFileStream = new FileInputStream(photoFile);
                Uri providerUri = FileProvider.getUriForFile(this, getPackageName() + ".shareprovider", photoFile);
                if (providerUri != null) {
                    shareUri = providerUri;
                }
            } catch (Exception e) {
                Log.w("ViewerPhotoActivity", "No direct access to uri: " + photoUri);
            } finally {
                if (photoFileStream != null) {
                    try {
                        photoFileStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        startShareIntent(shareUri != null ? shareUri: photoUri);
    }

    protected void startShareIntent(Uri photoUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        // Lets the receiving app read the shared Uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_title)), REQUEST_SHARE);
    }

    @Override
    protected void updateViews() {

    }
}
