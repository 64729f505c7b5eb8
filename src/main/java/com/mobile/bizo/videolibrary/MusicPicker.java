/*
 * Shows a dialog for choosing background music. Its neutral button opens the system content
 * picker, and the host activity passes the result back to handleActivityResult. That method copies
 * the audio into cache/music and starts a looping preview, and OK reports the copied entry to the
 * Listener. Callers build the dialog once with createDialog, call prepareDialog before each
 * showing to set the request code and clear the choice, and forward onActivityResult. All these
 * paths share the preview player, which is stopped before a new pick and on every dismissal.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A dialog that lets the user choose an audio file through the system picker and hear it
 * before confirming. The picked file is copied into the app's cache, so the entry stays
 * readable after the picker's permission ends.
 */
public class MusicPicker {
  private static final String TAG = "MusicPicker";

  private AlertDialog dialog;
  private Listener listener;
  private int requestCode;
  private MusicFileEntry selected;
  private final MusicPlayer previewPlayer = new MusicPlayer();

  public Dialog createDialog(final Activity activity, final Listener listener) {
    this.listener = listener;
    dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.music_picker_title)
        .setMessage(R.string.music_picker_no_file)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            // With nothing chosen, OK only closes the dialog, so the listener hears just
            // onDismissed; the None button instead reports null.
            if (selected != null) {
              listener.onMusicSelected(MusicPicker.this, selected);
            }
          }
        })
        .setNegativeButton(R.string.music_picker_none, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            listener.onMusicSelected(MusicPicker.this, null);
          }
        })
        // Set again on show, so that choosing a file keeps the dialog open.
        .setNeutralButton(R.string.music_picker_choose, null)
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface d) {
        // Replacing the button's own click listener bypasses AlertDialog's auto-dismiss, so the
        // dialog stays up behind the picker. The button exists only once the dialog is shown,
        // which is why this is done in the show listener.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
          stopPreview();
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")
              .addCategory(Intent.CATEGORY_OPENABLE);
          // requestCode is read at click time, so it is the value last given to prepareDialog.
          activity.startActivityForResult(intent, requestCode);
        });
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface d) {
        stopPreview();
        listener.onDismissed(MusicPicker.this);
      }
    });
    return dialog;
  }

  /**
   * Called each time the dialog is shown: starts with no file chosen.
   */
  public void prepareDialog(Activity activity, int requestCode) {
    this.requestCode = requestCode;
    selected = null;
    if (dialog != null) {
      dialog.setMessage(activity.getString(R.string.music_picker_no_file));
    }
  }

  /**
   * Takes the picker's result: copies the chosen audio and plays a preview. Only a track the
   * preview could load is chosen and named; otherwise the copy goes and no file is chosen.
   */
  public void handleActivityResult(Activity activity, int resultCode, Intent data) {
    Uri uri = data != null ? data.getData() : null;
    if (resultCode != Activity.RESULT_OK || uri == null) {
      return;
    }
    // getName keeps only the last part of the segment, so a segment such as a/b.mp3 gives b.mp3. A
    // later pick with the same name overwrites the earlier copy.
    String name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "music";
    File dir = new File(activity.getCacheDir(), "music");
    File file = new File(dir, name);
    // If the resolver returns null, the first read throws NullPointerException, which the
    // RuntimeException branch handles like any failed copy.
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      dir.mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      }
      MusicFileEntry entry = new MusicFileEntry(file);
      // Loading happens before selected is set, so a file the player cannot prepare throws into
      // the catch and is never offered. The preview loops from 0 and starts at once.
      previewPlayer.load(entry, true, 0, true);
      selected = entry;
      if (dialog != null) {
        dialog.setMessage(selected.getName());
      }
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "handleActivityResult: can't use " + uri, e);
      selected = null;
      // The copy may be partial or unplayable, so it is removed; delete just returns false when
      // nothing was written.
      file.delete();
      if (dialog != null) {
        dialog.setMessage(activity.getString(R.string.music_picker_no_file));
      }
    }
  }

  public void stopPreview() {
    previewPlayer.release();
  }

  public void release() {
    stopPreview();
    dialog = null;
    listener = null;
  }

  public interface Listener {
    void onDismissed(MusicPicker picker);

    void onMusicSelected(MusicPicker picker, MusicFileEntry file);
  }
}
