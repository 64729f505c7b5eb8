/*
 * Pairs an AbsMusicEntry, named after the file's last path part, with that File, which MusicPlayer
 * reads through getFile when it loads.
 */
package com.mobile.bizo.videolibrary;

import java.io.File;

/**
 * A music entry backed by an audio file on disk, named after the file.
 */
public class MusicFileEntry extends AbsMusicEntry {
  private static final long serialVersionUID = 1L;

  private final File file;

  public MusicFileEntry(File file) {
    super(file.getName());
    this.file = file;
  }

  public File getFile() {
    return file;
  }
}
