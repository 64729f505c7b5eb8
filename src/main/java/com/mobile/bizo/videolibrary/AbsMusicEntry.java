/*
 * Serializable base for a named music entry with a length in seconds and a verified flag. toString
 * returns the name, and getEpidemicSound and openStream return null unless a subclass overrides
 * them.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicSoundTrack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public abstract class AbsMusicEntry implements Serializable {
  private static final long serialVersionUID = 1L;

  private String name;

  /**
   * Stays -1 until setLengthSec stores a length.
   */
  private int lengthSec = -1;

  private boolean verified;

  public AbsMusicEntry(String name) {
    this.name = name;
  }

  public int getLengthSec() {
    return lengthSec;
  }

  public String getName() {
    return name;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setLengthSec(int lengthSec) {
    this.lengthSec = lengthSec;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  @Override
  public String toString() {
    return name;
  }

  public EpidemicSoundTrack getEpidemicSound(Context context) {
    return null;
  }

  public FileInputStream openStream() throws IOException {
    return null;
  }
}
