package com.mobile.bizo.moreapps;

import android.content.Context;

import com.mobile.bizo.common.AppData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's more-apps module, which downloads a list of the maker's other apps
 * from its server. Nothing is downloaded here, so the list is always empty and callers show their
 * default apps.
 */
public class MoreAppsActivity {

    public static List<AppData> createDownloadedMoreAppsData(Context context) {
        return new ArrayList<AppData>();
    }
}
