/*
 * Copies a finished video file into the shared media store so other apps can see it, through the
 * single static saveToMediaStore; no instance state is involved.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Publishes a video the app keeps internally.
 */
public class SaveInternalVideoTask {

	/**
	 * API 29+: inserts the file into the media store under Movies/<app name> and copies its bytes
	 * there. Returns the new item's uri, or null when the media store gave none; on a failed copy
	 * the item is removed and the exception is thrown.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	public static Uri saveToMediaStore(Context context, File file, String name, String mimeType) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator
				+ context.getApplicationInfo().loadLabel(context.getPackageManager()));
		// IS_PENDING set to 1 keeps the new item hidden from other apps while its bytes are
		// written; it is cleared once the copy succeeds.
		values.put(MediaStore.Video.Media.IS_PENDING, 1);
		Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
		if(uri == null) {
			return null;
		}
		// A missing source file also fails here and is handled like a failed write. Both streams
		// are closed before the catch runs, so the row is deleted with no stream open on it.
		try(InputStream is = new FileInputStream(file); OutputStream os = resolver.openOutputStream(uri)) {
			if(os == null) {
				throw new IOException("no output stream for " + uri);
			}
			byte[] buffer = new byte[65536];
			int read;
			while((read = is.read(buffer)) > 0) {
				os.write(buffer, 0, read);
			}
		} catch(IOException e) {
			resolver.delete(uri, null, null);
			throw e;
		}
		values.clear();
		values.put(MediaStore.Video.Media.IS_PENDING, 0);
		// Clearing values first makes the update change only IS_PENDING, which publishes the
		// finished item; the count of updated rows is not checked.
		resolver.update(uri, values, null, null);
		return uri;
	}
}
