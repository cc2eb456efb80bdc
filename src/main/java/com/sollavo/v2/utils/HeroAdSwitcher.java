/*
 * Alternates the top area of a page between an ad and a hero view on a java.util.Timer. The
 * constructor starts the timer. Fifteen seconds later the state flips from AD to HEROVIEW, then it
 * flips every thirty seconds, and each flip is reported through onSwitch. setup pauses and resumes
 * this as page visibility changes, and clearTimer stops it for good.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class HeroAdSwitcher {

    /**
     * Starts as AD, and it is not reset when the timer restarts, so alternation resumes from the
     * last shown state.
     */
    private TopContainerType topContainerType = TopContainerType.AD;
    private HeroAdSwitchListener listener;
    private Context context;
    private Timer heroAdTimer;
    private TimerTask timerTask;

    public enum AdViewType {
        INSTALL,
        CONTENT,
        UNIFIED,
        FACEBOOK,
    }

    public enum TopContainerType {
        HEROVIEW,
        AD
    }

    public HeroAdSwitcher(final Context context, HeroAdSwitchListener listener) {
        this.listener = listener;
        this.context = context;
        startTimer();
    }

    private void clearTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void createTimerTask() {
        // A TimerTask cannot be scheduled a second time, so a new one is made for every timer
        // start.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                switch (topContainerType) {
                    case HEROVIEW:
                        topContainerType = TopContainerType.AD;
                        Logger.logD("HeroAdSwitcher: Show NativeAdView");
                        break;
                    case AD:
                        topContainerType = TopContainerType.HEROVIEW;
                        Logger.logD("HeroAdSwitcher: Show HeroView");
                        break;
                }
                // Runs on the Timer's own background thread, not the main thread, so a listener
                // that touches views must switch threads itself.
                listener.onSwitch(topContainerType);
            }
        };
    }

    /**
     * close all timers
     */
    public void clearTimer() {
        if (heroAdTimer != null) {
            // A cancelled Timer cannot be reused, so the field is cleared and startTimer makes a
            // new one.
            heroAdTimer.cancel();
            heroAdTimer.purge();
            heroAdTimer = null;
        }
        clearTask();
    }

    public void setup(boolean isPageVisible) {
        // Stop switching while the page is hidden, resume when it is visible again
        if (!isPageVisible) {
            Logger.logD("HeroAdSwitcher: Page is not longer visible");
            clearTimer();
        } else {
            Logger.logD("HeroAdSwitcher: Page is visible back");
            startTimer();
        }
    }

    /**
     * Clearing first means repeated calls, such as setup(true) twice, never leave two timers
     * running.
     */
    public void startTimer() {
        clearTimer();
        createTimerTask();
        heroAdTimer = new Timer();
        // 15000 - 15 seconds until the first switch
        // 30000 - 30 seconds between switches
        heroAdTimer.schedule(timerTask, 15000, 30000);
    }

    public interface HeroAdSwitchListener {
        void onSwitch(TopContainerType type);
    }
}
