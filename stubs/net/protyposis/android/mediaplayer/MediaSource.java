package net.protyposis.android.mediaplayer;

/**
 * Stand-in for MediaPlayer-Extended's MediaSource (the library is not served here): a source
 * a MediaPlayer reads from.
 */
public interface MediaSource {
}
