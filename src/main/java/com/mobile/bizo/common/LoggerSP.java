/*
 * Each log call reads the whole stored text, appends one line stamped with
 * System.currentTimeMillis, trims it and writes it back, so the preferences file named in the
 * constructor always holds the recent tail. The Throwable overload turns a stack trace into one
 * message and takes the same path.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A log kept in SharedPreferences: the latest lines survive a crash or a restart, so they can be
 * sent along with a report. Each line also goes to the Android log.
 */
public class LoggerSP {
	protected static final String TAG = "LoggerSP";
	protected static final String KEY_LOG = "log";
	/**
	 * Limit in characters: 16380 stored plus a 30-character line gives 16410, so the first 26
	 * characters are dropped, possibly mid-line.
	 */
	protected static final int MAX_LENGTH = 16384;

	protected final SharedPreferences preferences;

	public LoggerSP(Context context, String name) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized because this is a read-modify-write of one string; two overlapping calls could
	 * otherwise lose a line.
	 */
	public synchronized void log(String message) {
		Log.i(TAG, message);
		String log = preferences.getString(KEY_LOG, "") + System.currentTimeMillis() + ": " + message + "\n";
		// Only the newest MAX_LENGTH characters are kept.
		if (log.length() > MAX_LENGTH) {
			log = log.substring(log.length() - MAX_LENGTH);
		}
		preferences.edit().putString(KEY_LOG, log).apply();
	}

	public void log(Throwable throwable) {
		StringWriter writer = new StringWriter();
		// The full stack trace, causes included, becomes one multi-line message.
		throwable.printStackTrace(new PrintWriter(writer));
		log(writer.toString());
	}
}
