/*
 * Turns each app event into a short text and hands it to logEvent, which writes it through Logger
 * at debug level; nothing is sent or stored elsewhere. Events that take an enum print the state
 * through its toString, so the logged text follows the enum constants' names. The methods are
 * static and hold no state, so they can be called from any screen in any order.
 */
package com.sollavo.core.utils.analytics;

import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.models.mvp.GetInTouchModel;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.RecordButton;

/**
 * The app's analytics events. They are written to the log only; no analytics service is called.
 */
public class AnalyticsHelper {

    /**
     * Every event carries the "Analytics: " prefix, which tells these lines apart from other debug
     * logs under the same tag.
     */
    private static void logEvent(String event) {
        Logger.logD("Analytics: " + event);
    }

    public static void carModeEvent(PlayerWrapper.State state) {
        logEvent("car mode " + state);
    }

    /**
     * The position is logged as given, with no check on its range.
     */
    public static void ondemandItemSelected(int position) {
        logEvent("ondemand item selected, position " + position);
    }

    public static void pushReceived() {
        logEvent("push received");
    }

    public static void ratingEvent(String action) {
        logEvent("rating " + action);
    }

    public static void reportGetInTouchByType(GetInTouchModel.ContactType type) {
        logEvent("get in touch by " + type);
    }

    public static void recentShowsItemSelected(int position) {
        logEvent("recent shows item selected, position " + position);
    }

    public static void refreshContentEvent(Class<?> screen) {
        // A null screen class is logged as "unknown screen" instead of failing on getSimpleName.
        logEvent("refresh content on " + (screen != null ? screen.getSimpleName() : "unknown screen"));
    }

    public static void reportClosePost() {
        logEvent("close post");
    }

    public static void searchSearch(String source) {
        logEvent("search from " + source);
    }

    public static void shoutoutEditDoneClick(RecordVoicePresenter.ApplyEditState state) {
        logEvent("shoutout edit " + state);
    }

    public static void shoutoutPlayRevertClick(RecordVoicePresenter.PlayRevertState state) {
        logEvent("shoutout play " + state);
    }

    public static void shoutoutRecordClick(RecordButton.RecordState state) {
        logEvent("shoutout record " + state);
    }

    public static void shoutoutSendItemClick() {
        logEvent("shoutout send");
    }

    public static void subscribeButtonClick() {
        logEvent("subscribe button");
    }
}
