/*
 * Opens ViewerPhotoActivity on an 8x8 JPEG in the app's internal filters folder and checks four
 * things: the photo shows, a tap toggles the overlay panel, delete removes the file after a
 * confirm dialog, and share goes through the app's share provider. A missing file must give the
 * error toast. Native graphics mode lets Bitmap.compress write a real JPEG that the activity can
 * decode. Every test opens the activity through createIntent with the same third argument, true.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerPhotoActivityTest {

    /**
     * The name is fixed, so each test overwrites the same file; the share test's path check
     * depends on this name and the filters folder.
     */
    private File writePhoto() throws Exception {
        FiltersApp app = (FiltersApp) RuntimeEnvironment.getApplication();
        File photo = new File(app.getInternalFiltersDir(), "photo_test.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    private ViewerPhotoActivity open(Uri uri) {
        Context context = RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, so the photo is already
        // loaded when it returns.
        return Robolectric.buildActivity(ViewerPhotoActivity.class,
                ViewerPhotoActivity.createIntent(context, uri, true)).setup().get();
    }

    @Test
    public void showsThePhotoAndTapTogglesTheButtons() throws Exception {
        ViewerPhotoActivity activity = open(Uri.fromFile(writePhoto()));
        assertNotNull(activity.photoView.getDrawable());
        // No toast yet, because the error toast appears only when the photo can't be read, as the
        // last test shows.
        assertNull(ShadowToast.getLatestToast());

        assertEquals(View.VISIBLE, activity.overlayPanel.getVisibility());
        // Each click on the photo flips the panel between VISIBLE and GONE, starting from visible.
        activity.photoView.performClick();
        assertEquals(View.GONE, activity.overlayPanel.getVisibility());
        activity.photoView.performClick();
        assertEquals(View.VISIBLE, activity.overlayPanel.getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesThePhotoAndCloses() throws Exception {
        File photo = writePhoto();
        ViewerPhotoActivity activity = open(Uri.fromFile(photo));

        activity.findViewById(R.id.delete_button).performClick();
        // The delete button only shows the confirm dialog, by its dialog id; the file and the
        // activity stay untouched until the positive button is pressed.
        assertEquals(ViewerPhotoActivity.DIALOG_DELETE_CONFIRM, (int) shadowOf(activity).getLastShownDialogId());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(photo.exists());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posts; after that the file is gone
        // and the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareStartsAChooserWithTheProviderUri() throws Exception {
        File photo = writePhoto();
        ViewerPhotoActivity activity = open(Uri.fromFile(photo));

        activity.findViewById(R.id.share_im_button).performClick();
        // The chooser is started for a result, so it shows up as the next activity started for
        // result rather than as a plain start.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file URI is handed out as a content URI of the app's share provider, with a path
        // ending in the file's folder and name; sharing leaves the file in place.
        assertEquals("content", shared.getScheme());
        assertEquals("com.mobile.bizo.videofilters.shareprovider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/filters/photo_test.jpg"));
        assertTrue(photo.exists());
    }

    @Test
    public void unreadableUriShowsTheErrorToast() {
        Context context = RuntimeEnvironment.getApplication();
        // A file URI under files/ that doesn't exist: the view stays empty, the error toast shows,
        // and the activity stays open.
        ViewerPhotoActivity activity = open(Uri.fromFile(new File(context.getFilesDir(), "missing.jpg")));
        assertNull(activity.photoView.getDrawable());
        assertEquals(context.getString(R.string.delete_photo_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
