/*
 * Wraps a single MediaPlayer that load replaces: every load releases the old player first. While
 * no player is held, such as after release or a failed load, the other methods do nothing or
 * return zero or false.
 */
package com.mobile.bizo.videolibrary;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one music entry with android.media.MediaPlayer. Positions are in milliseconds; on a
 * looping track a seek past the end wraps around.
 */
public class MusicPlayer {
  private MediaPlayer player;
  private boolean looping;

  /**
   * Loads the entry's file, positioned at positionMs, and starts it when start is true.
   */
  public void load(MusicFileEntry entry, boolean looping, long positionMs, boolean start) throws IOException {
    release();
    this.looping = looping;
    MediaPlayer mp = new MediaPlayer();
    try {
      mp.setDataSource(entry.getFile().getAbsolutePath());
      mp.setLooping(looping);
      mp.prepare();
    } catch (IOException | RuntimeException e) {
      mp.release();
      // On failure the half-built player is freed and player stays null, so callers see one
      // IOException type for both prepare errors and runtime errors.
      throw e instanceof IOException ? (IOException) e : new IOException(e);
    }
    player = mp;
    seekTo(positionMs);
    if (start) {
      start();
    }
  }

  public boolean isPlaying() {
    return player != null && player.isPlaying();
  }

  public void start() {
    if (player != null) {
      player.start();
    }
  }

  public void pause() {
    if (player != null) {
      player.pause();
    }
  }

  public void seekTo(long positionMs) {
    if (player != null) {
      long duration = getDuration();
      // Example: seeking a looping 30000 ms track to 75000 gives 75000 % 30000 = 15000. A
      // non-looping track, or one with zero duration, gets the position unchanged, cast to int.
      player.seekTo((int) (looping && duration > 0 ? positionMs % duration : positionMs));
    }
  }

  public long getPosition() {
    return player != null ? player.getCurrentPosition() : 0;
  }

  public long getDuration() {
    // A negative reported duration is clamped to 0, which also turns off wrapping in seekTo.
    return player != null ? Math.max(0, player.getDuration()) : 0;
  }

  public void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }
}
