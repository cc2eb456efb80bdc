/*
 * Runs one countdown on the main looper that stops playback when it fires. start replaces any
 * pending countdown, and stop cancels it without touching playback.
 */
package com.sollavo.v2.utils;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The sleep timer: playback stops when it runs out. Starting it again restarts it.
 */
public class SleepTimerManager {

    private static SleepTimerManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is one Runnable instance per manager, so removeCallbacks can find and remove the posted
     * countdown.
     */
    private final Runnable stopPlayback = () -> {
        Logger.logD("SleepTimerManager: time is up, stop playback");
        PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
    };

    public static synchronized SleepTimerManager getInstance() {
        if (instance == null) {
            instance = new SleepTimerManager();
        }
        return instance;
    }

    public void start(long ms) {
        // Only one countdown is ever pending: start(60000) followed by start(30000) stops playback
        // 30 s after the second call.
        handler.removeCallbacks(stopPlayback);
        handler.postDelayed(stopPlayback, ms);
    }

    public void stop() {
        handler.removeCallbacks(stopPlayback);
    }
}
