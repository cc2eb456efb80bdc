package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.SollavoApplication;

import java.util.concurrent.TimeUnit;

/**
 * The wake-up alarm: it stops the ringing alarm, and snoozes it by ringing again later.
 */
public class AlarmWakeUpManager {

    /** Boolean extra of an alarm intent: true for a show reminder, false for the wake-up alarm. */
    public static final String IS_REMINDER_ALARM = "com.sollavo.core.alarm.IS_REMINDER_ALARM";

    static final String ALARM_RECEIVER = "com.sollavo.core.utils.reminders.AlarmReceiver";
    private static final long SNOOZE_MS = TimeUnit.MINUTES.toMillis(10);
    private static final int SNOOZE_REQUEST_CODE = 1868;

    private static AlarmWakeUpManager instance;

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

    /** Stops the ringing alarm: its playback, and the wake lock it holds. */
    public void stopAlarm() {
        PlaybackServiceHelper.stop(context());
        WakeLocker.getInstance().release();
    }

    /**
     * Rings the alarm again in ten minutes.
     *
     * @param prorogue whether this ring is itself a snoozed one
     */
    public void snoozeAlarm(boolean prorogue) {
        this.prorogue = prorogue;
        Intent intent = new Intent().setClassName(context(), ALARM_RECEIVER).putExtra(IS_REMINDER_ALARM, false);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context(), SNOOZE_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SNOOZE_MS, pendingIntent);
    }
}
