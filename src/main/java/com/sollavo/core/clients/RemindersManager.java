package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The user's show reminders, kept on the device by show. A listener hears when the schedule (the
 * shows a reminder can be set on) has loaded.
 */
public class RemindersManager implements DataStore.ModelsListener {

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    private static final String PREFS_NAME = "show_reminders";
    private static final String ALL_SOURCES = "null";
    private static final String SHOW_KEY = "show";

    private static RemindersManager instance;

    private Listener scheduleListener;

    public static synchronized RemindersManager getInstance() {
        if (instance == null) {
            instance = new RemindersManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(ShowModel show) {
        return show.getShowID() + "^" + show.getStartTime();
    }

    public synchronized Collection<ShowReminderModel> getReminders() {
        List<ShowReminderModel> reminders = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            try {
                reminders.add(new ShowReminderModel(new JSONObject((String) entry.getValue())));
            } catch (JSONException e) {
                Logger.logE("RemindersManager: bad reminder " + entry.getKey(), e);
            }
        }
        return reminders;
    }

    public synchronized boolean hasReminder(ShowModel show) {
        return prefs().contains(key(show));
    }

    public synchronized void removeReminders(ShowModel show) {
        prefs().edit().remove(key(show)).apply();
    }

    /**
     * Keeps a reminder on the show.
     */
    public synchronized void scheduleReminder(ShowModel show, boolean notifyUser) {
        try {
            JSONObject reminder = new JSONObject().put(SHOW_KEY, new JSONObject(show.toString()));
            prefs().edit().putString(key(show), reminder.toString()).apply();
        } catch (JSONException e) {
            Logger.logE("RemindersManager: bad show", e);
        }
    }

    /**
     * The listener hears once the schedule loads; null stops listening.
     */
    public void setOnScheduleReadyListener(Listener listener) {
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        String notification = SollavoDataStore.SHOWS_NOTIFICATION + ALL_SOURCES;
        scheduleListener = listener;
        if (listener == null) {
            dataStore.unregisterListener(this, notification);
            return;
        }
        dataStore.registerListener(this, notification);
        if (dataStore.getShows(false, ALL_SOURCES) != null) {
            listener.onScheduleLoaded();
        }
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        if (scheduleListener != null) {
            scheduleListener.onScheduleLoaded();
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        if (scheduleListener != null) {
            scheduleListener.onScheduleLoadFailed();
        }
    }
}
