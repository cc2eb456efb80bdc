package com.sollavo.testing;

import java.lang.reflect.Field;

/**
 * Each test is a fresh start of the app, as a new process would be: Robolectric gives it a new
 * Application and empty preferences, and this drops what the app keeps in static fields (its
 * singletons, the last player action, WorkManager).
 */
public final class FreshProcess {

    private static final String[][] STATIC_STATE = {
            {"com.sollavo.core.clients.SollavoDataStore", "instance"},
            {"com.sollavo.core.clients.PlaybackDataStore", "instance"},
            {"com.sollavo.core.clients.AppConfigDataStore", "instance"},
            {"com.sollavo.core.clients.FavoritesManager", "instance"},
            {"com.sollavo.core.clients.RemindersManager", "instance"},
            {"com.sollavo.core.clients.ShowsDownloadManager", "instance"},
            {"com.sollavo.core.player.PlaybackService", "instance"},
            {"com.sollavo.core.player.PlaybackServiceHelper", "lastAction"},
            {"com.sollavo.v2.auto.StationSwitcher", "instance"},
            {"com.sollavo.v2.triton.TritonRequestHelper", "instance"},
            {"com.sollavo.v2.utils.SleepTimerManager", "instance"},
            {"com.sollavo.v2.utils.SpeechToTextUtil", "instance"},
            {"com.sollavo.v2.utils.FullPlayerUtils", "instance"},
            {"com.sollavo.v2.utils.ServerLogHelper", "instance"},
            {"com.sollavo.v2.utils.AlarmWakeUpManager", "instance"},
            {"com.sollavo.core.push.FirebasePushRegistrar", "instance"},
            {"com.sollavo.core.utils.reminders.RemindersListener", "instance"},
            {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
    };

    private FreshProcess() {
    }

    public static void start() {
        for (String[] state : STATIC_STATE) {
            try {
                Field field = Class.forName(state[0]).getDeclaredField(state[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ClassNotFoundException e) {
                // not in the build yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
