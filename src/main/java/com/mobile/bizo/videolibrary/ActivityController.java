/*
 * Keeps a one-time flag in private preferences. On first construction it runs the hook for the
 * device's API level on a named background thread. The hooks never run on the main thread, so
 * overrides must not touch views directly.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.mobile.bizo.common.Log;

/**
 * Moves the app's saved media to its current place, once per install: migrateNonScoped below API
 * 29, migrateScoped (media store) from API 29 on. Constructing it starts the migration on a
 * background thread unless it has already run. The library itself has nothing to move; apps
 * override both methods.
 */
public class ActivityController {
    private static final String PREFERENCES_NAME = "activity_controller";
    private static final String MIGRATED_KEY = "media_migrated";

    protected final BaseActivity activity;

    public ActivityController(BaseActivity activity) {
        this.activity = activity;
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(MIGRATED_KEY, false)) {
            return;
        }
        // The flag is saved before the work starts, so a migration that throws, or a process
        // killed midway, is never retried.
        preferences.edit().putBoolean(MIGRATED_KEY, true).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        migrateScoped();
                    } else {
                        migrateNonScoped();
                    }
                } catch (Exception e) {
                    Log.e("ActivityController", "migration failed", e);
                }
            }
        }, "MediaMigration").start();
    }

    protected void migrateNonScoped() {
    }

    protected void migrateScoped() {
    }
}
