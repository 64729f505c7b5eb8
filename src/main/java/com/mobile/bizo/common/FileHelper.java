/*
 * Static file and media-store operations built on two primitives: pipeStreams does the byte
 * copying for copyFile and the gallery save, and getPathFromUri turns a uri into a path for the
 * non-scoped migration. The gallery save follows the media store's pending protocol: insert a
 * hidden entry, stream the bytes, then clear the pending flag, deleting the entry if writing
 * fails. Media is moved one of two ways: a file rename or copy followed by scanner broadcasts, or
 * on Android 10 and later a single RELATIVE_PATH update.
 */
package com.mobile.bizo.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and media-store helpers.
 */
public class FileHelper {
	protected static final String TAG = "FileHelper";

	/**
	 * Nested try blocks close in even if opening dst fails, and close out before in.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				pipeStreams(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies everything from in to out; neither stream is closed.
	 */
	public static void pipeStreams(InputStream in, OutputStream out) throws IOException {
		// 16 KB per read: a 40000-byte source takes reads of 16384, 16384 and 7232 bytes, then -1.
		byte[] buffer = new byte[16384];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFileWithContent(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		// listFiles gives null for a plain file, which ends the recursion there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because a folder deletes only when empty; their results are
				// not checked, so a failed child shows up only as false from the folder's own
				// delete.
				deleteFileWithContent(child);
			}
		}
		return file.delete();
	}

	/**
	 * The file system path behind a file:// uri, or the media store's DATA column of a content://
	 * uri; null when there is none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A uri without a scheme is taken as a bare path.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					// A missing DATA column gives null, not an exception.
					return column >= 0 ? cursor.getString(column) : null;
				}
			} catch (Exception e) {
				// Query errors are logged and fall through to the final null.
				Log.w(TAG, "getPathFromUri failed for " + uri, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Adds the image to the media store under Pictures/folder and returns its uri, or null when the
	 * media store refused it.
	 */
	public static Uri saveImageToScopedGallery(Context context, File image, String folder, String name, String mime) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		// A folder "MyApp" gives the relative path "Pictures/MyApp". RELATIVE_PATH and IS_PENDING
		// are scoped media-store columns of Android 10 (API 29) and later.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder);
		// While IS_PENDING is 1 the entry stays hidden from other apps.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return null;
		}
		try {
			OutputStream out = resolver.openOutputStream(uri);
			if (out == null) {
				// Thrown inside the try so the catch below still deletes the empty entry.
				throw new IOException("No output stream for " + uri);
			}
			InputStream in = new FileInputStream(image);
			try {
				pipeStreams(in, out);
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// Removes the half-written entry so no broken image stays listed, then rethrows.
			resolver.delete(uri, null, null);
			throw e;
		}
		values.clear();
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		// Clearing IS_PENDING publishes the finished image.
		resolver.update(uri, values, null, null);
		return uri;
	}

	/**
	 * Moves the file behind uri into newDir (a copy, then the old file is removed) and tells the
	 * media scanner about both.
	 */
	public static void migrateMediaNoScoped(Context context, File newDir, Uri uri) {
		String path = getPathFromUri(context, uri);
		if (path == null) {
			return;
		}
		File oldFile = new File(path);
		newDir.mkdirs();
		File newFile = new File(newDir, oldFile.getName());
		// Nothing to do when the file is already in newDir or the source is gone.
		if (oldFile.equals(newFile) || !oldFile.exists()) {
			return;
		}
		try {
			// A rename succeeds only when both paths allow it, for example on the same file
			// system; otherwise the file is copied and the old one deleted.
			if (!oldFile.renameTo(newFile)) {
				copyFile(oldFile, newFile);
				oldFile.delete();
			}
			// Scanning both paths lets the media store drop the old entry and index the new one.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(oldFile)));
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
		} catch (IOException e) {
			// On a failed copy the partial destination is removed and the old file stays in place.
			newFile.delete();
			Log.e(TAG, "migrateMediaNoScoped failed for " + oldFile, e);
		}
	}

	/**
	 * Moves every media-store entry whose relative path matches likePattern (SQL LIKE) to relPath.
	 */
	public static void migrateMediaScoped(Context context, Uri contentUri, String likePattern, String relPath) {
		// RELATIVE_PATH exists only from Android 10 on, so older systems do nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
		try {
			// One update moves every matching row: likePattern "Pictures/Old%" with relPath
			// "Pictures/New/" moves everything under Pictures/Old.
			context.getContentResolver().update(contentUri, values, MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[]{likePattern});
		} catch (Exception e) {
			Log.e(TAG, "migrateMediaScoped failed for " + likePattern, e);
		}
	}
}
