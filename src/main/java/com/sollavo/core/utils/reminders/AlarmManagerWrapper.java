/*
 * Schedules one-shot reminder broadcasts through the system AlarmManager and keeps, in shared
 * preferences, the ISO 8601 alarm times scheduled for each identifier. scheduleAlarm builds the
 * PendingIntent, sets the alarm and then appends the time to the stored list. removeAlarms walks
 * that list to look up and cancel each PendingIntent, then deletes the list. A PendingIntent can
 * only be found again from the identifier plus the exact date string, so later cancelling depends
 * on the stored strings.
 */
package com.sollavo.core.utils.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmManagerWrapper {

    private static final String SERIALIZATION_PREFIX = "alarm_manager_wrapper_";
    private static final String DATES_KEY_SUFFIX = "-dates";

    private AlarmManager _alarmManager = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);

    private void cancelPendingIntents(String identifier) {
        // Every stored date is used, past ones included. With FLAG_NO_CREATE, a date whose
        // PendingIntent no longer exists gives null and is skipped.
        ArrayList<String> alarmDates = getAlarmDates(identifier, false);
        if (alarmDates != null) {
            for (String alarmDate : alarmDates) {
                PendingIntent pendingIntent = getPendingIntent(identifier, alarmDate, true, null, null);
                if (pendingIntent != null) {
                    pendingIntent.cancel();
                }
            }
        }

    }

    /**
     * With lookUpOnly, an existing PendingIntent is only looked up and never created. Title and
     * message are extras, so they do not affect which PendingIntent matches.
     */
    private PendingIntent getPendingIntent(String identifier, String alarmDate, boolean lookUpOnly, String title, String message) {
        Context context = SollavoApplication.getAppContext();
        Intent intent = new AlarmIntent(context, identifier, alarmDate);

        if (title != null) {
            intent.putExtra(AlarmIntent.TITLE_KEY, title);
        }

        if (message != null) {
            intent.putExtra(AlarmIntent.MESSAGE_KEY, message);
        }

        intent.putExtra(AlarmIntent.IDENTIFIER_KEY, identifier);

        // Marks the broadcast so AlarmReceiver takes its reminder branch instead of the wake-up
        // alarm branch.
        intent.putExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, true);

        // The request code is the hash of identifier and date joined by a caret. For example,
        // identifier show7 with date string D gives the hash of show7^D. So each scheduled time of
        // one identifier gets its own PendingIntent, and the same pair always maps back to it.
        String requestCodeStr = identifier + "^" + alarmDate;
        int requestCode = requestCodeStr.hashCode();

        int flag;
        if (lookUpOnly) {
            // The lookup must carry the flags the alarm was made with, or it finds none.
            flag = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT;
        } else {
            flag = PendingIntent.FLAG_ONE_SHOT;
        }

        // From API 23 on, both created and looked-up PendingIntents get FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(context, requestCode, intent, flag);
    }

    private SharedPreferences getPreferences() {
        return PreferencesHelper.getPreferences(SERIALIZATION_PREFIX + "alarms");
    }

    private void persistAlarm(String identifier, Calendar calendar) {
        SharedPreferences sharedPreferences = this.getPreferences();

        String key = identifier + DATES_KEY_SUFFIX;

        // The stored dates go into a new list before the new one is added. Duplicates are not
        // checked, so scheduling the same identifier and time twice stores that date twice.
        ArrayList<String> alarmDates = PreferencesHelper.getStringArrayPref(sharedPreferences, key);
        if (alarmDates != null) {
            alarmDates = new ArrayList<>(alarmDates);
        } else {
            alarmDates = new ArrayList<>();
        }

        String date = DateHelper.Iso8601.fromCalendar(calendar);
        alarmDates.add(date);

        PreferencesHelper.setStringArrayPref(sharedPreferences, key, alarmDates);
    }

    /**
     * Returns null when nothing is stored. With removeFiredAlarms, dates not after the current
     * moment are dropped from storage. Dates that fail to parse are dropped too, since they never
     * reach futureDates.
     */
    public ArrayList<String> getAlarmDates(String identifier, boolean removeFiredAlarms) {
        SharedPreferences sharedPreferences = this.getPreferences();

        String key = identifier + DATES_KEY_SUFFIX;

        ArrayList<String> alarmDates = PreferencesHelper.getStringArrayPref(sharedPreferences, key);

        if (alarmDates != null && removeFiredAlarms) {
            Calendar currCal = GregorianCalendar.getInstance();
            ArrayList<String> futureDates = new ArrayList<>();
            for (String alarm : alarmDates) {
                try {
                    Calendar alarmCalendar = DateHelper.Iso8601.getCalendar(alarm);
                    if (alarmCalendar.after(currCal)) {
                        futureDates.add(alarm);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Storage is rewritten only when something was dropped. If nothing is left, the key is
            // removed and null is returned.
            if (futureDates.size() != alarmDates.size()) {
                if (futureDates.size() == 0) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove(key);
                    editor.apply();
                    alarmDates = null;
                } else {
                    PreferencesHelper.setStringArrayPref(sharedPreferences, key, futureDates);
                }
            }
        }

        return alarmDates;
    }

    public void removeAlarms(String identifier) {
        // Cancelling comes first because it reads the stored dates that the following steps
        // delete.
        cancelPendingIntents(identifier);

        SharedPreferences sharedPreferences = this.getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String key = identifier + DATES_KEY_SUFFIX;
        editor.remove(key);
        editor.apply();
    }

    public void scheduleAlarm(String identifier, Calendar calendar, String title, String message) {
        String alarmDate = DateHelper.Iso8601.fromCalendar(calendar);
        PendingIntent pendingIntent = getPendingIntent(identifier, alarmDate, false, title, message);

        // From API 19 setExact is used, since set there lets the system defer or batch delivery.
        // RTC_WAKEUP wakes the device at the calendar's wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            _alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

        // Persisted after the alarm is set, with the same ISO 8601 conversion used for the request
        // code, so removeAlarms can rebuild that code.
        persistAlarm(identifier, calendar);
    }
}
