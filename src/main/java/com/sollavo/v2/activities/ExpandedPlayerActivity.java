package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The full player of the played show, opened from the player's notification.
 */
public class ExpandedPlayerActivity extends AppCompatActivity {

    /** The YouTube app's package, which plays a video post's link. */
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /**
     * The intent that plays a video post's link in the YouTube app, with its title and summary.
     *
     * @param fullScreen the video opens full screen
     * @param autoPlay   the video starts at once
     * @param lightbox   the video opens over the page that started it
     */
    public static Intent getVideoIntent(Context context, String url, String title, String summary,
                                        boolean fullScreen, boolean autoPlay, boolean lightbox) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setPackage(YOUTUBE_PACKAGE)
                .putExtra(Intent.EXTRA_TITLE, title)
                .putExtra(Intent.EXTRA_TEXT, summary)
                .putExtra("force_fullscreen", fullScreen)
                .putExtra("finish_on_ended", autoPlay)
                .putExtra("lightbox_mode", lightbox);
    }
}
