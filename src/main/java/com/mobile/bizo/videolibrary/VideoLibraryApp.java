package com.mobile.bizo.videolibrary;

import android.app.Application;

/**
 * The video library's Application: what every screen of the library asks of the app.
 */
public class VideoLibraryApp extends Application {
}
