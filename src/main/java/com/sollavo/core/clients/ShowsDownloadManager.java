package com.sollavo.core.clients;

import android.content.Context;
import android.net.Uri;

import com.sollavo.core.models.ShowModel;

import java.io.File;
import java.nio.file.Files;

/**
 * The shows downloaded to the device: an episode is a file named after its stream in the app's
 * "shows" folder. While it downloads, a ".part" file holds what has come so far and a ".size"
 * file the expected length.
 */
public class ShowsDownloadManager {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;

    private static final String FOLDER = "shows";

    private static ShowsDownloadManager instance;

    private final File folder;

    private ShowsDownloadManager(Context context) {
        folder = new File(context.getApplicationContext().getFilesDir(), FOLDER);
    }

    public static ShowsDownloadManager getInstance(Context context) {
        return getInstance(context, false);
    }

    public static synchronized ShowsDownloadManager getInstance(Context context, boolean downloadsEnabled) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context);
        }
        return instance;
    }

    private File file(ShowModel show, String suffix) {
        String name = Integer.toHexString(String.valueOf(show.getStreamUrl()).hashCode());
        return new File(folder, name + ".mp3" + suffix);
    }

    public int getStatus(ShowModel show) {
        if (file(show, "").isFile()) {
            return STATUS_DOWNLOADED;
        }
        return file(show, ".part").isFile() ? STATUS_DOWNLOADING : STATUS_NONE;
    }

    /**
     * From 0 to 1: the part on the device over the expected length; 1 once downloaded.
     */
    public float getProgress(ShowModel show) {
        if (getStatus(show) == STATUS_DOWNLOADED) {
            return 1f;
        }
        File size = file(show, ".size");
        try {
            long expected = Long.parseLong(new String(Files.readAllBytes(size.toPath())).trim());
            return expected > 0 ? Math.min(1f, file(show, ".part").length() / (float) expected) : 0f;
        } catch (Exception e) {
            return 0f;
        }
    }

    /** The downloaded episode's URI, or null when it is not on the device. */
    public String getLocalURI(ShowModel show) {
        File file = file(show, "");
        return file.isFile() ? Uri.fromFile(file).toString() : null;
    }
}
