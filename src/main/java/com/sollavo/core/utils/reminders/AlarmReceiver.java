/*
 * Handles the broadcasts fired by scheduled alarms and turns them into notifications and, for
 * wake-up alarms, radio playback. onReceive splits on the reminder flag. A reminder only posts a
 * sounding notification on the reminder channel that opens SplashActivity. A wake-up alarm takes a
 * wake lock and registers a station-switch listener. startAlarm then plays the chosen station or
 * the live stream, posts a silent notification with dismiss and snooze actions, sets the volume
 * and asks AlarmWakeUpManager to prepare the next alarm. Both kinds share ALARM_NOTIFICATION_ID,
 * so each post replaces whatever the other left showing.
 */
package com.sollavo.core.utils.reminders;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.WakeLocker;
import com.sollavo.v2.worker.AlarmWorker;
import com.bralevio.v2.rc.R;

import java.util.HashMap;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

    public static final int ALARM_NOTIFICATION_ID = 18651;
    private NotificationManager nManager;
    /**
     * Channel for wake-up alarms. It is created with no sound; the audible part of an alarm is the
     * playback started in startAlarm.
     */
    private static final String CHANNEL_ID = "high_priority_channel";
    /** Reminders ring with the default sound, which a channel keeps from its creation on. */
    private static final String REMINDER_CHANNEL_ID = "reminder_channel";
    /** Current-show requests made for this alarm. */
    private int currentShowAttempts;

    /**
     * clazz is the activity opened by the full-screen intent, and isAlarm picks the channel,
     * category, actions and sound handling.
     */
    private Notification buildNotification(Context context, String title, String text, Class clazz, boolean isAlarm) {
        // Creates the channel before building, because the builder references its id.
        initChannels(context, isAlarm);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, isAlarm ? CHANNEL_ID : REMINDER_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm_white)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setCategory(isAlarm ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_REMINDER)
                .setFullScreenIntent(getPendingIntent(context, clazz), true);

        if (isAlarm) {
            // Both actions go to PlaybackService and share request code 1. They differ only in the
            // intent action string, which is enough for the system to keep them as two separate
            // PendingIntents.
            notificationBuilder.addAction(getAction(context, "com.sollavo.core.alarm.ACTION_DISMISS", LocaleUtils.getInstance().
                    getString(R.string.alarm_shut_down_title), R.drawable.ic_delete));
            notificationBuilder.addAction(getAction(context, "com.sollavo.core.alarm.ACTION_SNOOZE", LocaleUtils.getInstance().
                    getString(R.string.alarm_prorogue_title), R.drawable.ic_timer));
        }

        // Before API 26 the sound is set on each notification. From 26 on, the channel's sound
        // applies and the builder's is ignored.
        if (!isAlarm) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder.setSound(uri);
            }
        } else {
            // setDefaults(0) also clears the default sound, vibration and lights, so an alarm
            // notification makes no noise of its own.
            notificationBuilder.setSound(null).setDefaults(0);
        }

        return notificationBuilder.build();
    }

    private void configAlarmVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int saved = PreferenceSettings.getInstance().readAlarmVolume(context);
        Logger.logD("AlarmReceiver: Set Alarm volume to " + saved);
        // The stored level is written to STREAM_MUSIC with flag 0, so no volume panel is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, saved, 0);

    }

    private NotificationCompat.Action getAction(Context context, String intentAction, String title, int drawable) {
        Intent actionIntent = new Intent(context, PlaybackService.class);
        actionIntent.setAction(intentAction);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent servicePendingIntent;

        // From API 26 the service is started as a foreground service, which requires
        // PlaybackService to enter the foreground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            servicePendingIntent =
                    PendingIntent.getForegroundService(context, 1, actionIntent, flag);
        } else {
            servicePendingIntent =
                    PendingIntent.getService(context, 1, actionIntent, flag);
        }

        return new NotificationCompat.Action.Builder(drawable, title, servicePendingIntent)
                .build();
    }

    private NotificationManager getNotificationManager(Context context) {
        // The manager is looked up once and then kept in nManager for this receiver instance.
        if (nManager == null) {
            nManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }
        return nManager;
    }

    private PendingIntent getPendingIntent(Context context, Class clazz) {
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every full-screen intent uses request code 0. Intents for different activity classes
        // still differ, and for the same class FLAG_UPDATE_CURRENT reuses one PendingIntent.
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside an
        // activity.
        return PendingIntent.getActivity(context, 0, intent, flag);
    }

    private boolean isPlaying() {
        PlaybackService playbackService = PlaybackService.getInstance();
        // Counts buffering as playing, so a stream that is still loading is not started a second
        // time by playLive.
        return (playbackService != null && playbackService.isPlaying())
                || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
    }

    private void onHandleIntent(Context context, Intent intent) {

        Map<String, Object> inputMap = new HashMap<>();

        for (String key : intent.getExtras().keySet()) {
            inputMap.put(key, intent.getExtras().get(key));
        }

        try {
            WorkRequest startRandomStationRequest =
                    new OneTimeWorkRequest.Builder(AlarmWorker.class)
                            .setInputData(new Data.Builder().putAll(inputMap).build())
                            .build();

            WorkManager.getInstance(context).enqueue(startRandomStationRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * On failure the same request is sent again five seconds later, three requests in all. On
     * success, live playback starts only if nothing is already playing.
     */
    private void requestForCurrentShow(Context context) {
        CurrentShowRequest currentShowRequest = new CurrentShowRequest
                (SollavoDataStore.getInstance().getCurrentStationId());
        currentShowRequest.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logD("AlarmReceiver: Failed to receive current show. retry request");
                // The counter is raised before the check. Failures one and two give counts 1 and 2
                // and post a retry; the third gives 3 and stops.
                if (++currentShowAttempts < 3) {
                    // Posted to the main looper after 5000 ms. The retry builds a fresh request
                    // for whatever station id is current by then.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> requestForCurrentShow(context), 5000);
                }
            }

            @Override
            public void onSuccess(ModelRequest request, Model model) {
                Logger.logD("AlarmReceiver: Received current show");
                SollavoDataStore.getInstance().setCurrentShow((ShowModel) model);
                // Playback may have begun meanwhile, for example through the station-switch
                // listener, so playLive runs only when nothing is playing or buffering.
                if (!isPlaying()) {
                    Logger.logD("AlarmReceiver: Start Playing");
                    PlaybackServiceHelper.playLive(context);
                }
            }
        });
    }

    private void startAlarm(Context context) {
        StationSwitcher stationSwitcher = StationSwitcher.getInstance(null);
        String alarmStation = PreferenceSettings.getInstance().getAlarmsStation();
        // If the chosen station cannot be played, live playback starts at once when a current show
        // is known. Otherwise the show is fetched first and playback starts in its success
        // callback. If the station can be played, playback is left to the listener set in
        // onReceive.
        if (!stationSwitcher.playSelectedStation(alarmStation)) {

            if (SollavoDataStore.getInstance().getCurrentShow() != null) {
                if (!isPlaying()) {
                    PlaybackServiceHelper.playLive(context);
                }
                Logger.logD("AlarmReceiver: Current show exists. Start Playing");
            } else {
                Logger.logD("AlarmReceiver: Current show not exists. Request for current show");
                requestForCurrentShow(context);
            }

        }

        if (getNotificationManager(context) != null) {
            Logger.logD("AlarmReceiver: Show Alarm notification");
            // The title is the localized alarm string formatted with the current station name. The
            // content text is null, and the full-screen intent opens AlarmActivity.
            getNotificationManager(context).notify(ALARM_NOTIFICATION_ID,
                    buildNotification(context,
                            String.format(LocaleUtils.getInstance().getString(R.string.alarm_notification_text),
                                    SollavoDataStore.getInstance().getCurrentStationName()), null, AlarmActivity.class, true));
        }

        configAlarmVolume(context);
        AlarmWakeUpManager.getInstance().setProrogue(false);
        AlarmWakeUpManager.getInstance().configureStopTimer();
        boolean nextAlarmExists = AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed();
        // With no later alarm set up, the stored alarm-exists preference is set to false.
        if (!nextAlarmExists) {
            Logger.logD("AlarmReceiver: Next Alarm NOT exists. ");
            PreferenceSettings.getInstance().setAlarmExists(false);
        }
    }

    public void initChannels(Context context, boolean isAlarm) {
        // Channels exist only from API 26. On older versions buildNotification sets the sound on
        // each notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (getNotificationManager(context) != null) {
            // Creating a channel whose id already exists does not change its sound. So the sound
            // settings below take effect only the first time each channel is created.
            NotificationChannel notificationChannel = new NotificationChannel(isAlarm ? CHANNEL_ID : REMINDER_CHANNEL_ID,
                    isAlarm ? "Alarm notification" : "Reminder notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Displays, when alarm appears");
            if (!isAlarm) {
                // The reminder channel plays the default notification sound with ringtone usage,
                // while the alarm channel is made silent.
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationChannel.setSound(uri, att);
            } else {
                notificationChannel.setSound(null, null);
            }
            getNotificationManager(context).createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e("AlarmReceiver", "AlarmReceiver.onReceive has been called");

        // AlarmManagerWrapper sets this extra to true on reminder intents. A broadcast without it
        // is handled as a wake-up alarm.
        boolean isReminderEvent = intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false);


        if (isReminderEvent) {
            String title = intent.getStringExtra(AlarmIntent.TITLE_KEY);
            String message = intent.getStringExtra(AlarmIntent.MESSAGE_KEY);

            Logger.logD(String.format("Alarm received title [%s] message [%s]", title, message));

            if (getNotificationManager(context) != null) {
                Logger.logD("AlarmReceiver: Show Reminder notification");
                getNotificationManager(context).notify(ALARM_NOTIFICATION_ID,
                        buildNotification(context, title, message, SplashActivity.class, false));
            }
        } else {
            Logger.logD("AlarmReceiver: now should launch the alarm activity");
            // The wake lock is taken first so the device stays awake while playback starts.
            WakeLocker.getInstance().acquire(context);
            AlarmWakeUpManager.getInstance().setContext(context);
            // Registered before startAlarm, because startAlarm may trigger the station switch
            // whose completion calls this listener. It starts live playback only if nothing is
            // playing yet.
            StationSwitcher.getInstance(null).setOnStationSwitchedListener(() -> {
                Logger.logD("AlarmReceiver: Received current show after station switch.");
                if (!isPlaying()) {
                    Logger.logD("AlarmReceiver: Start play");
                    PlaybackServiceHelper.playLive(context);
                }
            });
            startAlarm(context);
        }

        // The result code only has effect when the broadcast was sent as an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
