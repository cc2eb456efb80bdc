/*
 * STAND-IN for YouTubeIntents of the YouTube Android Player API (YouTubeAndroidPlayerApi.jar),
 * which no registry serves. Only the member the app calls: whether the YouTube app is installed,
 * as the PackageManager answers it.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

/** Helpers for the intents that open the YouTube app. */
public final class YouTubeIntents {

    /** The YouTube app's package. */
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    /** True when the YouTube app is installed on the device. */
    public static boolean isYouTubeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
