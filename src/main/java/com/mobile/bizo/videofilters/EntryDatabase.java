/*
 * On first open the helper creates the entries table, with an autoincrement id and a path text
 * column. getLastEntryId then reads the highest id through the readable database.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database of saved entries, one row per saved video or photo.
 */
public class EntryDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "entries.db";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_ENTRIES = "entries";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PATH = "path";

	public EntryDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT never reuses an id, so the maximum only grows, even after rows are
		// deleted.
		db.execSQL("CREATE TABLE " + TABLE_ENTRIES + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_PATH + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The largest entry id, or 0 when nothing was saved yet.
	 */
	public long getLastEntryId() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(" + COLUMN_ID + ") FROM " + TABLE_ENTRIES, null);
		try {
			// MAX always yields exactly one row; over an empty table its value is NULL, which
			// getLong reads here as 0.
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
