package com.mobile.bizo.common;

import android.app.Application;

/**
 * The library's Application base.
 */
public class AppLibraryApp extends Application {
	/**
	 * Delay before a short background job runs, in ms.
	 */
	public static final long BG_TASK_DELAY_SHORT = 10 * 1000L;
}
