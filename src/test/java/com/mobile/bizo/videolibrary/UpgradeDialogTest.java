/*
 * Drives BaseActivity's upgrade dialog, using ViewerPhotoActivity, a BaseActivity subclass, as the
 * host, opened on a file that doesn't exist. The dialog is an ExpiryInfoActivity held in the
 * activity's upgradeDialog field. The tests check its rows and trial dates, that saveInstanceState
 * followed by restoreUpgradeDialog builds a new dialog with the same values, and that buying
 * without a store shows a toast and leaves pro and trial state unchanged.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.videofilters.ViewerPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {

    private BaseActivity startActivity() {
        // none.jpg is never created.
        Uri uri = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.jpg"));
        return Robolectric.buildActivity(ViewerPhotoActivity.class,
                ViewerPhotoActivity.createIntent(RuntimeEnvironment.getApplication(), uri, false)).setup().get();
    }

    private static String text(ExpiryInfoActivity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * infoRows holds the dialog's row views, each with its text in expiry_row_text.
     */
    private static String rowText(ExpiryInfoActivity dialog, int row) {
        return ((TextView) dialog.infoRows[row].findViewById(R.id.expiry_row_text)).getText().toString();
    }

    @Test
    public void showUpgradeDialogOffersTheFeatures() {
        BaseActivity activity = startActivity();
        activity.showUpgradeDialog(false);
        ExpiryInfoActivity dialog = (ExpiryInfoActivity) activity.upgradeDialog;
        assertTrue(dialog.isShowing());
        // one row per line of the buy message: the offer and the three features
        assertEquals("Upgrade to Video Filters Pro", rowText(dialog, 0));
        assertEquals("No ads", rowText(dialog, 3));
        // The buy message has four lines, so the fifth row, index 4, is INVISIBLE: hidden, but
        // still taking its space in the layout.
        assertEquals(View.INVISIBLE, dialog.infoRows[4].getVisibility());
        // neither pro nor a used trial: the trial dates are shown
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.expiry_dates_container).getVisibility());

        dialog.dismiss();
        // The dismissal is handled through the main looper, so the looper is idled before checking
        // that the field was cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.upgradeDialog);
    }

    @Test
    public void upgradeDialogSurvivesSaveAndRestore() {
        BaseActivity activity = startActivity();
        Bundle start = new Bundle();
        // The price is seeded under VALUE_TEXT_KEY, the key the restored dialog shows its price
        // from.
        start.putString(BaseInfoDialog.VALUE_TEXT_KEY, "9,99 €");
        activity.restoreUpgradeDialog(false, start);
        BaseInfoDialog first = activity.upgradeDialog;

        // The state is taken before dismissing, because the new dialog is built from it after the
        // old one is gone.
        Bundle state = first.saveInstanceState();
        activity.dismissUpgradeDialog();
        assertFalse(first.isShowing());
        activity.restoreUpgradeDialog(false, state);

        ExpiryInfoActivity second = (ExpiryInfoActivity) activity.upgradeDialog;
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        // The price reappears in the full value, the masked value reads 0 €, and the fourth value
        // is the price per year, so the value survived the bundle round trip.
        assertEquals("9,99 €", text(second, R.id.expiry_full_value));
        assertEquals("0 €", text(second, R.id.expiry_masked_value));
        assertEquals("9,99 € / year", text(second, R.id.expiry_fourth_value));
    }

    @Test
    public void purchaseWithoutTheStoreLeavesTheUserNotPro() {
        BaseActivity activity = startActivity();
        activity.showUpgradeDialog(false);
        ExpiryInfoActivity dialog = (ExpiryInfoActivity) activity.upgradeDialog;
        shadowOf(Looper.getMainLooper()).idle();

        dialog.findViewById(R.id.expiry_cta_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A failed purchase neither grants pro nor uses up the trial, and the dialog stays open.
        assertFalse(ProStatus.isPro(activity));
        assertFalse(PremiumState.isTrialUsed(activity));
        assertEquals(activity.getString(R.string.purchase_unavailable, "Video Filters Pro"), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
