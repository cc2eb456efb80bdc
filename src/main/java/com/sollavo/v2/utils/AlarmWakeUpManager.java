package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The wake-up alarm: its time and repeat days, the next ring scheduled with AlarmManager, and
 * the ringing alarm's snooze, stop timer and dismissal.
 */
public class AlarmWakeUpManager {

    /** Boolean extra of an alarm intent: true for a show reminder, false for the wake-up alarm. */
    public static final String IS_REMINDER_ALARM = "com.sollavo.core.alarm.IS_REMINDER_ALARM";

    private static final long SNOOZE_MS = TimeUnit.MINUTES.toMillis(10);
    /** A ringing alarm nobody stops stops by itself after this. */
    private static final long RING_MS = TimeUnit.MINUTES.toMillis(15);
    private static final int ALARM_REQUEST_CODE = 1867;
    private static final int SNOOZE_REQUEST_CODE = 1868;
    private static final String PREFS_NAME = "wake_up_alarm";
    private static final String HOUR_KEY = "hour";
    private static final String MINUTE_KEY = "minute";
    private static final String DAYS_KEY = "days";

    private static AlarmWakeUpManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopRinging = this::stopAlarm;
    private Context context;
    private boolean prorogue;

    public static synchronized AlarmWakeUpManager getInstance() {
        if (instance == null) {
            instance = new AlarmWakeUpManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    private Context context() {
        return context != null ? context : SollavoApplication.getAppContext();
    }

    /**
     * Sets the alarm at that time, on those days of the week (Calendar.SUNDAY...; none for once),
     * and schedules its next ring.
     */
    public void setAlarm(int hour, int minute, ArrayList<Integer> days) {
        ArrayList<String> dayKeys = new ArrayList<>();
        for (Integer day : days) {
            dayKeys.add(String.valueOf(day));
        }
        PreferencesHelper.getPreferences(PREFS_NAME).edit().putInt(HOUR_KEY, hour).putInt(MINUTE_KEY, minute).apply();
        PreferencesHelper.setStringArrayPref(PreferencesHelper.getPreferences(PREFS_NAME), DAYS_KEY, dayKeys);
        PreferenceSettings.getInstance().setAlarmExists(true);
        schedule(ALARM_REQUEST_CODE, nextRing(hour, minute, days, System.currentTimeMillis()));
    }

    /** Cancels the alarm and any snoozed ring. */
    public void cancelAlarm() {
        cancel(ALARM_REQUEST_CODE);
        cancel(SNOOZE_REQUEST_CODE);
        PreferencesHelper.getPreferences(PREFS_NAME).edit().clear().apply();
        PreferenceSettings.getInstance().setAlarmExists(false);
    }

    /** The repeat days of the alarm; empty for a one-time alarm. */
    public ArrayList<Integer> getDays() {
        ArrayList<Integer> days = new ArrayList<>();
        ArrayList<String> dayKeys = PreferencesHelper.getStringArrayPref(PreferencesHelper.getPreferences(PREFS_NAME), DAYS_KEY);
        for (String day : dayKeys != null ? dayKeys : new ArrayList<String>()) {
            days.add(Integer.valueOf(day));
        }
        return days;
    }

    /**
     * The first time after now at that hour and minute, on one of the days (any day when none).
     */
    static long nextRing(int hour, int minute, ArrayList<Integer> days, long now) {
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(now);
        ring.set(Calendar.HOUR_OF_DAY, hour);
        ring.set(Calendar.MINUTE, minute);
        ring.set(Calendar.SECOND, 0);
        ring.set(Calendar.MILLISECOND, 0);
        while (ring.getTimeInMillis() <= now || (!days.isEmpty() && !days.contains(ring.get(Calendar.DAY_OF_WEEK)))) {
            ring.add(Calendar.DAY_OF_MONTH, 1);
        }
        return ring.getTimeInMillis();
    }

    /** A repeating alarm is scheduled for its next day; returns whether one is. */
    public boolean setupNextAlarmIfNeed() {
        ArrayList<Integer> days = getDays();
        if (days.isEmpty()) {
            return false;
        }
        android.content.SharedPreferences prefs = PreferencesHelper.getPreferences(PREFS_NAME);
        schedule(ALARM_REQUEST_CODE, nextRing(prefs.getInt(HOUR_KEY, 0), prefs.getInt(MINUTE_KEY, 0), days, System.currentTimeMillis()));
        return true;
    }

    /** Whether the ringing alarm is itself a snoozed one. */
    public void setProrogue(boolean prorogue) {
        this.prorogue = prorogue;
    }

    /** The ringing alarm stops by itself if nobody stops it. */
    public void configureStopTimer() {
        handler.removeCallbacks(stopRinging);
        handler.postDelayed(stopRinging, RING_MS);
    }

    /** Stops the ringing alarm: its playback, its notification and the wake lock it holds. */
    public void stopAlarm() {
        handler.removeCallbacks(stopRinging);
        PlaybackServiceHelper.stop(context());
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AlarmReceiver.ALARM_NOTIFICATION_ID);
        WakeLocker.getInstance().release();
    }

    /**
     * Rings the alarm again in ten minutes.
     *
     * @param prorogue whether this ring is itself a snoozed one
     */
    public void snoozeAlarm(boolean prorogue) {
        this.prorogue = prorogue;
        schedule(SNOOZE_REQUEST_CODE, System.currentTimeMillis() + SNOOZE_MS);
    }

    private PendingIntent ringIntent(int requestCode) {
        Intent intent = new Intent(context(), AlarmReceiver.class).putExtra(IS_REMINDER_ALARM, false);
        return PendingIntent.getBroadcast(context(), requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void schedule(int requestCode, long time) {
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), ringIntent(requestCode));
    }

    private void cancel(int requestCode) {
        ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(ringIntent(requestCode));
    }
}
