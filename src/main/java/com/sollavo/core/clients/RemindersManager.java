package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.bralevio.v2.rc.R;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmManagerWrapper;
import com.sollavo.core.utils.reminders.RemindersListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The user's show reminders, kept on the device by show, each with an alarm at the show's start
 * (AlarmManagerWrapper). A listener hears when the schedule (the shows a reminder can be set on)
 * has loaded.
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

    /** Drops the show's reminder and cancels its alarm. */
    public synchronized void removeReminders(ShowModel show) {
        prefs().edit().remove(key(show)).apply();
        new AlarmManagerWrapper().removeAlarms(key(show));
    }

    /**
     * Keeps a reminder on the show and schedules its alarm for the show's start; a show without a
     * coming start gets none.
     *
     * @param notifyUser the user hears that the reminder is set
     */
    public synchronized void scheduleReminder(ShowModel show, boolean notifyUser) {
        try {
            Calendar start = DateHelper.calendar(show.getStartTime());
            if (start.getTimeInMillis() <= System.currentTimeMillis()) {
                return;
            }
            JSONObject reminder = new JSONObject().put(SHOW_KEY, new JSONObject(show.toString()));
            prefs().edit().putString(key(show), reminder.toString()).apply();
            new AlarmManagerWrapper().scheduleAlarm(key(show), start, show.getName(), show.getSummary());
            // the periodic check keeps the reminders on the shows' latest times
            RemindersListener.getInstance(SollavoApplication.getAppContext()).scheduleListenerByHours(12);
            if (notifyUser) {
                Toast.makeText(SollavoApplication.getAppContext(), LocaleUtils.getInstance().getString(R.string.reminder_set), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException | ParseException e) {
            Logger.logE("RemindersManager: no reminder on " + show.getName(), e);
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
