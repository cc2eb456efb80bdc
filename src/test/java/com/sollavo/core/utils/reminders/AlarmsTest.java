/*
 * Robolectric tests of show reminders and the wake-up alarm, read and fired through
 * ShadowAlarmManager and checked through the notification shadow. Setup loads the features and
 * waits for the current show. The reminder test schedules a reminder for a future show, fires its
 * alarm, checks the notification and then removes it. The wake-up test sets a weekly alarm, fires
 * it to start PlaybackService and then stops and snoozes it. The last test fires AlarmReceiver
 * with the server down and counts its failed requests for the show. The ServiceHost destroys any
 * service a test started.
 */
package com.sollavo.core.utils.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.FreshProcess;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    private final Context context = ApplicationProvider.getApplicationContext();
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);
    /**
     * Set in setup; gives access to the alarms scheduled with the AlarmManager.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void loadStation() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void stopService() {
        host.destroy();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null until a notification with this id is posted, which the waits rely on.
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void reminderRingsForItsShowAndRemovingItCancelsIt() throws Exception {
        SollavoDataStore.getInstance().getShows(true, "null");
        StationServerRule.await(() -> SollavoDataStore.getInstance().getShows(false, "null") != null);
        ShowModel coming = null;
        for (ShowModel show : SollavoDataStore.getInstance().getShows(false, "null").getAllShows()) {
            // Keeps the first show, in list order, whose tense is FUTURE; coming stays null if
            // none is.
            if (coming == null && show.getTense() == com.sollavo.core.utils.DateHelper.Tense.FUTURE) {
                coming = show;
            }
        }
        RemindersManager.getInstance().scheduleReminder(coming, false);
        assertTrue(RemindersManager.getInstance().hasReminder(coming));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The next scheduled alarm must trigger at the show's start time as DateHelper.calendar
        // reads it.
        assertEquals(com.sollavo.core.utils.DateHelper.calendar(coming.getStartTime()).getTimeInMillis(), alarm.triggerAtTime);

        // a wake-up alarm has rung before, on its silent channel
        new AlarmReceiver().initChannels(context, true);
        // Sending the alarm's PendingIntent fires it as the AlarmManager would.
        alarm.operation.send();
        StationServerRule.await(() -> notification(AlarmReceiver.ALARM_NOTIFICATION_ID) != null);
        Notification reminder = notification(AlarmReceiver.ALARM_NOTIFICATION_ID);
        assertEquals(coming.getName(), reminder.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder's channel must have a sound even though the silent wake-up channel exists.
        assertNotNull(manager.getNotificationChannel(reminder.getChannelId()).getSound());

        RemindersManager.getInstance().removeReminders(coming);
        assertFalse(RemindersManager.getInstance().hasReminder(coming));
        // After removal no alarm dates remain under the key built from showID, a caret and the
        // start time.
        assertNull(new AlarmManagerWrapper().getAlarmDates(coming.getShowID() + "^" + coming.getStartTime(), false));
    }

    @Test
    public void wakeUpAlarmPlaysSnoozesAndRepeats() throws Exception {
        ArrayList<Integer> days = new ArrayList<>(List.of(Calendar.MONDAY));
        AlarmWakeUpManager.getInstance().setAlarm(7, 30, days);
        AlarmManager.AlarmClockInfo next = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(next.getTriggerTime());
        assertEquals(Calendar.MONDAY, ring.get(Calendar.DAY_OF_WEEK));
        // A 7:30 alarm for Mondays must give a next alarm clock on a Monday in hour 7; the minute
        // is not checked.
        assertEquals(7, ring.get(Calendar.HOUR_OF_DAY));

        // The alarm volume is written before the alarm fires, and firing must set the music stream
        // to it.
        PreferenceSettings.getInstance().writeAlarmVolume(7);
        alarms.peekNextScheduledAlarm().operation.send();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PLAYING);
        assertEquals(7, ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification ringing = notification(AlarmReceiver.ALARM_NOTIFICATION_ID);
        // The ringing notification's full-screen intent must open AlarmActivity.
        assertEquals(AlarmActivity.class.getName(), shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // repeating: a next ring is scheduled
        assertTrue(((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock() != null);

        AlarmWakeUpManager.getInstance().stopAlarm();
        // Stopping and snoozing must return the service to INITIAL and schedule an alarm about ten
        // minutes on, within 60,000 ms either way.
        AlarmWakeUpManager.getInstance().snoozeAlarm(true);
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        long inTenMinutes = System.currentTimeMillis() + 10 * 60_000;
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> Math.abs(a.triggerAtTime - inTenMinutes) < 60_000));
    }

    @Test
    public void alarmWithTheServerDownAsksForTheShowThreeTimes() throws Exception {
        FreshProcess.start();
        station.stop();
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        // a minute of the device's clock
        for (int second = 0; second < 60; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(3, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("Failed to receive current show")).count());
        // The alarm is stopped so it does not keep running into the next test.
        AlarmWakeUpManager.getInstance().stopAlarm();
    }
}
