package net.protyposis.android.mediaplayer;

import java.io.File;

/**
 * Stand-in for MediaPlayer-Extended's FileSource (the library is not served here): a media
 * file on disk.
 */
public class FileSource implements MediaSource {
    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
