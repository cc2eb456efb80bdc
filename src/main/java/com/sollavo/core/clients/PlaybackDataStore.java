package com.sollavo.core.clients;

import android.preference.PreferenceManager;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.SollavoApplication;

import java.util.Objects;

/**
 * The show being played; its listeners hear each change. Also the user's playback settings.
 */
public class PlaybackDataStore extends DataStore {

    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    /** Settings in the app's default preferences. */
    public static final String AUTO_PLAY_KEY = "auto_play";
    public static final String AUTO_RECONNECT_OVER_CELLULAR_KEY = "auto_reconnect_over_cellular";

    private static PlaybackDataStore instance;

    private ShowModel playedShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public synchronized ShowModel getPlayedShow() {
        return playedShow;
    }

    /** Listeners hear the new show (null when nothing plays) when it differs. */
    public void setPlayedShow(ShowModel show) {
        synchronized (this) {
            if (Objects.equals(playedShow, show)) {
                playedShow = show;
                return;
            }
            playedShow = show;
        }
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    public synchronized boolean isPlayedShowLive() {
        return playedShow != null && playedShow.isLive();
    }

    /** Playback moves on by itself, e.g. to a Cast device that connects. */
    public boolean shouldAutoPlay() {
        return PreferenceManager.getDefaultSharedPreferences(SollavoApplication.getAppContext())
                .getBoolean(AUTO_PLAY_KEY, true);
    }

    public boolean shouldAutoReconnectOverCellular() {
        return PreferenceManager.getDefaultSharedPreferences(SollavoApplication.getAppContext())
                .getBoolean(AUTO_RECONNECT_OVER_CELLULAR_KEY, true);
    }
}
