package net.protyposis.android.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Stand-in for MediaPlayer-Extended's MediaPlayer (the library is not served here), a device
 * stand-in: it decodes nothing. prepareAsync reads the clip's duration and video size with
 * ffprobe and posts onVideoSizeChanged and onPrepared (onError when ffprobe can't read it);
 * start, pause and seekTo move a clock that getCurrentPosition follows; seekTo posts
 * onSeekComplete.
 */
public class MediaPlayer {

    public enum SeekMode {
        FAST_TO_CLOSEST_SYNC, PRECISE
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private SeekMode seekMode = SeekMode.FAST_TO_CLOSEST_SYNC;
    private File file;
    private Surface surface;
    private boolean looping;
    private boolean playing;
    private int durationMs;
    private long positionMs;
    private long startedAtMs;

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /**
     * The listener is stored but never called in this stub, unlike the library, which calls it
     * when a clip that is not looping plays to its end.
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    /**
     * The mode is stored but seekTo ignores it and lands on the exact time, unlike the library,
     * whose fast modes jump to a sync frame.
     */
    public void setSeekMode(SeekMode seekMode) {
        this.seekMode = seekMode;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setDataSource(MediaSource source, int videoTrackIndex, int audioTrackIndex) {
        file = ((FileSource) source).getFile();
    }

    /**
     * Nothing is ever drawn to the surface here, unlike the library, which renders decoded frames
     * to it.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Unlike the library, which prepares on its own thread and returns at once, this stub runs
     * ffprobe and blocks the caller until it ends.
     */
    public void prepareAsync() {
        int width = 0, height = 0;
        double duration = -1;
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:format=duration",
                    "-of", "default=noprint_wrappers=1", file.getAbsolutePath())
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] kv = line.trim().split("=", 2);
                if (kv.length < 2) continue;
                try {
                    if (kv[0].equals("width")) width = Integer.parseInt(kv[1]);
                    else if (kv[0].equals("height")) height = Integer.parseInt(kv[1]);
                    else if (kv[0].equals("duration")) duration = Double.parseDouble(kv[1]);
                } catch (NumberFormatException e) {
                }
            }
            if (p.waitFor() != 0) duration = -1;
        } catch (Exception e) {
            duration = -1;
        }
        if (duration < 0 || width <= 0 || height <= 0) {
            handler.post(() -> {
                if (onErrorListener != null) onErrorListener.onError(this, 1, 0);
            });
            return;
        }
        durationMs = (int) Math.round(duration * 1000);
        final int w = width, h = height;
        handler.post(() -> {
            if (onVideoSizeChangedListener != null) onVideoSizeChangedListener.onVideoSizeChanged(this, w, h);
            if (onPreparedListener != null) onPreparedListener.onPrepared(this);
        });
    }

    public int getDuration() {
        return durationMs;
    }

    public int getCurrentPosition() {
        long pos = positionMs + (playing ? SystemClock.uptimeMillis() - startedAtMs : 0);
        if (durationMs > 0) {
            pos = looping ? pos % durationMs : Math.min(pos, durationMs);
        }
        return (int) pos;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        if (!playing) {
            startedAtMs = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    public void pause() {
        if (playing) {
            positionMs = getCurrentPosition();
            playing = false;
        }
    }

    public void seekTo(int ms) {
        positionMs = Math.max(0, durationMs > 0 ? Math.min(ms, durationMs) : ms);
        startedAtMs = SystemClock.uptimeMillis();
        handler.post(() -> {
            if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(this);
        });
    }

    public void release() {
        playing = false;
        surface = null;
        handler.removeCallbacksAndMessages(null);
    }
}
