/*
 * Runs as a WorkManager worker that re-checks show reminders and queues the next run. doWork
 * initialises app config, then takes client features from the data store or requests them, and
 * goes on only when a reminders page exists. It then registers for the shows list. Once shows
 * arrive, each show with a reminder has its reminders removed and scheduled again on a separate
 * thread. The data-store callbacks end the run by counting down finished, which doWork waits on. A
 * shows result or any fetch failure also queues the next check 12 hours later.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReminderService extends Worker implements DataStore.ModelsListener {

    /**
     * Counted down when this check has ended: the shows handled, a read failed, or no reminders
     * page.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    public ReminderService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Does nothing when there are no shows or no stored reminders. The thread is started but not
     * joined, so the caller queues the next check and releases doWork while rescheduling may still
     * be running.
     */
    private void checkRemindersAndSetupIfNeeded(final ShowsModel showsModel) {
        if (showsModel == null || showsModel.getAllShows() == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                if (RemindersManager.getInstance().getReminders() == null ||
                        RemindersManager.getInstance().getReminders().isEmpty()) {
                    Log.d(RemindersListener.TAG, "Reminders not found. Skip this step");
                    return;
                }

                Log.d(RemindersListener.TAG, "Reminders Exists. Re-check all of them and re-init if needed");

                // The old entries of each show with a reminder are removed before it is scheduled
                // again, so its alarms are rebuilt from the show data just fetched.
                for (ShowModel show : showsModel.getAllShows()) {
                    if (RemindersManager.getInstance().hasReminder(show)) {
                        RemindersManager.getInstance().removeReminders(show);
                        RemindersManager.getInstance().scheduleReminder(show, false);
                    }
                }
            }
        }).start();
    }

    private void scheduleNewCheck() {
        long currentMillis = System.currentTimeMillis();
        // Adds 12 hours, 43,200,000 ms, to now. This time is saved as the scheduler time, and the
        // same 12 hours is passed to the listener.
        long newTime = currentMillis + TimeUnit.HOURS.toMillis(12);
        PreferenceSettings.getInstance().setSchedulerTime(newTime);

        // Cancels the queued unique work named RemindersListener.TAG before its replacement is
        // enqueued under that name.
        RemindersListener.getInstance(getApplicationContext()).cancelWithTag(RemindersListener.TAG);
        Log.d(RemindersListener.TAG, "Scheduled new Job after 12 hours from now");

        RemindersListener.getInstance(getApplicationContext()).scheduleListenerByHours(12);

    }

    private void searchForReminderPageAndContinue(ClientFeaturesModel clientFeaturesModel) {
        Log.d(RemindersListener.TAG, "ClientFeature not empty. Try to request the pages");
        boolean remindersExist = false;
        PagesModel pagesModel = clientFeaturesModel.getPagesModel();
        // A missing or empty page list counts as having no reminders page.
        if (pagesModel != null && pagesModel.getPages() != null && pagesModel.getPages().size() > 0) {
            Log.d(RemindersListener.TAG, "pages are exists. Great");
            for (PageModel pageModel : pagesModel.getPages()) {
                if (pageModel.getType() == PageModel.Type.REMINDERS) {
                    remindersExist = true;
                    break;
                }
            }
        }
        if (remindersExist) {
            Log.d(RemindersListener.TAG, "Job has been started. Register listener and call all list of the shows");
            // This key must match the literal used to unregister and the one checked in
            // onModelFetched and onModelFetchFailed.
            SollavoDataStore.getInstance().registerListener(this, "SHOWS_NOTIFICATIONnull");
            SollavoDataStore.getInstance().getShows(true, "null");
        } else {
            Log.d(RemindersListener.TAG, "Job has been started, but Reminder page not found. Skip next reminder checks");
            // Without a reminders page this run queues no next check.
            finished.countDown();
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.d(RemindersListener.TAG, "Job has been started\n\n");
        Log.d(RemindersListener.TAG, "Init App Config");
        AppConfigDataStore.getInstance().init(getApplicationContext());

        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();

        // Cached client features go straight to the page search. Otherwise the listener is
        // registered before the request, so the answer arrives in onModelFetched.
        if (clientFeaturesModel != null) {
            searchForReminderPageAndContinue(clientFeaturesModel);
        } else {
            Log.d(RemindersListener.TAG, "ClientFeature is empty. First, request CF");
            SollavoDataStore.getInstance().registerListener(this,
                    SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
            SollavoDataStore.getInstance().getClientFeatures(true);
        }

        // The data store answers on the main thread; the work is done once the check has ended
        // (WorkManager stops a worker after ten minutes).
        try {
            // If the wait times out, the run still ends, and it has not queued a next check by
            // then.
            finished.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Always reports success, so WorkManager never applies the backoff set in
        // RemindersListener.
        return Result.success();
    }

    @Override
    public void onModelFetchFailed(String modelType, Throwable error) {
        if ("SHOWS_NOTIFICATIONnull".equals(modelType)) {
            Log.d(RemindersListener.TAG, "ShowsModel fetch failed");
            SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATIONnull");
        }
        // Whichever fetch failed, the client-features listener is removed as well, so a failure at
        // either stage ends the run.
        SollavoDataStore.getInstance().unregisterListener(this,
                SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        // A failed read still schedules the next check, so the checks go on.
        scheduleNewCheck();
        finished.countDown();
    }

    @Override
    public void onModelFetched(String modelType, final Object modelObject) {
        if ("SHOWS_NOTIFICATIONnull".equals(modelType) && modelObject != null) {
            SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATIONnull");
            checkRemindersAndSetupIfNeeded((ShowsModel) modelObject);
            scheduleNewCheck();
            finished.countDown();
        } else if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(modelType)) {
            Log.d(RemindersListener.TAG, "Clients Feature received in in onModelFetched. Continue checking");
            SollavoDataStore.getInstance().unregisterListener(this,
                    SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
            // Client features received here go through the same page search as the cached path in
            // doWork.
            searchForReminderPageAndContinue((ClientFeaturesModel) modelObject);
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }
}
