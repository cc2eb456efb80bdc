/*
 * Queues the reminder-check worker, ReminderService, through WorkManager as a single unique work
 * item. Callers give a delay in hours, minutes, seconds or milliseconds. Each delay is turned into
 * whole seconds and passed to scheduleListener, which builds the constraints and replaces any
 * queued check with the new one.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

public class RemindersListener {
    public static final String TAG = "REMINDER_LISTENER";
    /**
     * Created on the first getInstance call. The WorkManager comes from that first call's context,
     * and later contexts are ignored.
     */
    private static RemindersListener instance;
    private WorkManager workManager;

    private RemindersListener(Context context) {
        this.workManager = WorkManager.getInstance(context);
    }

    public static RemindersListener getInstance(Context context) {
        if (instance == null) {
            instance = new RemindersListener(context);
        }
        return instance;
    }

    private void scheduleListener(int inSeconds) {
        // Delays of zero or below are raised to one second.
        if (inSeconds <= 1) {
            inSeconds = 1;
        }

        Constraints.Builder constrain = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(true);

        Constraints constraints = constrain.build();


        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReminderService.class)
                .setInitialDelay(inSeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        WorkRequest.DEFAULT_BACKOFF_DELAY_MILLIS,
                        TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();

        // REPLACE cancels any work already queued or running under the same name, so at most one
        // check exists at a time.
        workManager.enqueueUniqueWork(RemindersListener.TAG,
                ExistingWorkPolicy.REPLACE,
                request);

        Log.d(TAG, "New Job has been successfully scheduled");
    }

    /**
     * Cancels all work in this app's WorkManager, not only reminder checks.
     */
    public void cancelAll() {
        if (workManager != null) {
            Log.d(TAG, "cancel all launched works");
            workManager.cancelAllWork();
        }
    }

    public void cancelWithTag(String tag) {
        if (workManager != null) {
            Log.d(TAG, "cancel work with Tag " + tag);
            // The argument is a unique work name, matched against the name given to
            // enqueueUniqueWork.
            workManager.cancelUniqueWork(tag);
        }
    }

    public void scheduleListenerByHours() {
        scheduleListenerByHours(24);
    }

    public void scheduleListenerByMills(long periodMills) {
        // Sub-second parts are truncated. 1500 ms gives 1 second, and 999 ms gives 0, which
        // scheduleListener raises to 1. The int cast overflows for delays past about 68 years.
        int inSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(periodMills);
        Log.d(TAG, "Setup new check after " + periodMills + " milliseconds from now");
        scheduleListener(inSeconds);
    }

    public void scheduleListenerByMinutes(int inMinutes) {
        int inSeconds = (int) TimeUnit.MINUTES.toSeconds(inMinutes);
        Log.d(TAG, "Setup new check after " + inMinutes + " minutes from now");
        scheduleListener(inSeconds);
    }

    public void scheduleListenerBySeconds(int inSeconds) {
        Log.d(TAG, "Setup new check after " + inSeconds + " seconds from now");
        scheduleListener(inSeconds);
    }

    public void scheduleListenerByHours(int inHours) {
        // For example, 12 hours gives 43,200 seconds. The no-argument overload passes 24, giving
        // 86,400.
        int inSeconds = (int) TimeUnit.HOURS.toSeconds(inHours);
        Log.d(TAG, "Setup new check after " + inHours + " hours from now");
        scheduleListener(inSeconds);
    }
}
