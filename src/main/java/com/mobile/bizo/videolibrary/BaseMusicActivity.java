/*
 * Gives the library's menu screens their shared behavior: onCreate asks for a banner unless the
 * user is pro, launchActivity starts a screen with an optional cross-fade, and showUserAgeDialog
 * asks for an age and stores it through AppLibraryActivity. The age dialog returns at once when an
 * age is stored and force is false, so it can be called on every visit.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.mobile.bizo.common.AppLibraryActivity;

/**
 * The base of the library's menu screens: the banner, launching other screens and the user's age.
 */
public class BaseMusicActivity extends BaseActivity {
    /**
     * Upper bound for a typed age; the dialog stores values from 1 to this, inclusive.
     */
    protected static final int MAX_USER_AGE = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ProStatus.isPro(this)) {
            showBanner();
        }
    }

    /**
     * Screens with a banner container fill it here; pro users get none.
     */
    protected void showBanner() {
    }

    /**
     * @param animated whether the screens cross-fade; pass false for other apps' screens
     */
    public void launchActivity(Intent intent, boolean animated) {
        startActivity(intent);
        if (animated) {
            // The transition must be set right after startActivity to apply to that launch.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Whether the screen is a phone's that also shows a banner, so the layout has less room.
     */
    protected boolean isBannerAllowedNarrow() {
        return !ProStatus.isPro(this) && !isTablet();
    }

    /**
     * Asks the user's age and keeps it in the library's settings.
     *
     * @param force whether to ask even when the age is already known
     */
    protected void showUserAgeDialog(boolean cancelable, boolean force) {
        Integer age = AppLibraryActivity.getUserAge(this);
        if (age != null && !force) {
            return;
        }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (age != null) {
            // When asked again by force, the box starts with the stored age, so pressing OK keeps
            // it unchanged.
            input.setText(String.valueOf(age));
        }
        new AlertDialog.Builder(this).setTitle(R.string.user_age_title).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int value = Integer.parseInt(input.getText().toString().trim());
                            // Out-of-range input such as 0 or 150 is dropped without a message,
                            // and the dialog still closes.
                            if (value > 0 && value <= MAX_USER_AGE) {
                                AppLibraryActivity.setUserAge(BaseMusicActivity.this, value);
                            }
                        } catch (NumberFormatException e) {
                            // Nothing usable was typed; the age stays unknown and is asked again.
                        }
                    }
                }).setCancelable(cancelable).show();
    }
}
