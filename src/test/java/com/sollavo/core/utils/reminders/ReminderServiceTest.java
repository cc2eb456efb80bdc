/*
 * Checks the periodic reminder check end to end. The test loads the client's features and shows
 * from the rule's server and schedules a reminder for the first future show. It then runs
 * ReminderService.doWork on a thread of its own and asserts four things: the work succeeds, the
 * next check time in preferences is about twelve hours ahead, a getShows request reached the
 * server during the run, and the reminder is still there. The server's request log is kept across
 * the run, so only the requests logged after the count taken before the run are searched.
 */
package com.sollavo.core.utils.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.testing.StationServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    /** Runs the worker as WorkManager would, on a thread of its own, while the main thread runs. */
    private static ListenableWorker.Result runCheck(Context context) throws Exception {
        // Runs each task at once on the calling thread, so work handed to these executors finishes
        // inside doWork rather than waiting in a queue.
        Executor direct = Runnable::run;
        // Every method runs its work inline on the caller's thread; postToMainThread does not go
        // through Robolectric's main looper here.
        TaskExecutor tasks = new TaskExecutor() {
            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public Executor getMainThreadExecutor() {
                return direct;
            }

            @Override
            public void executeOnBackgroundThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public androidx.work.impl.utils.SerialExecutor getBackgroundExecutor() {
                // Wrapping the inline executor keeps background tasks in order while still running
                // each one immediately.
                return new androidx.work.impl.utils.SerialExecutor(direct);
            }
        };
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReminderService.class).build();
        // The request supplies the id and input data, RemindersListener.TAG is the only tag, and 1
        // is the run attempt count.
        WorkerParameters params = new WorkerParameters(request.getId(), request.getWorkSpec().input,
                Collections.singletonList(RemindersListener.TAG), new WorkerParameters.RuntimeExtras(), 1, direct, tasks,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory builds ReminderService by reflection from the context and these
        // parameters.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(context, ReminderService.class.getName(), params);
        // doWork runs synchronously; the FutureTask carries its result, or its exception, back to
        // the test thread through get().
        FutureTask<ListenableWorker.Result> work = new FutureTask<>(((ReminderService) worker)::doWork);
        // Running the work off the test thread leaves that thread free to idle the main looper in
        // await, so anything the worker waits on that is posted there can run.
        new Thread(work).start();
        StationServerRule.await(work::isDone);
        // An exception thrown by doWork comes out of get() wrapped in an ExecutionException.
        return work.get();
    }

    /** When the next check is due, as the last check set it; 0 when none has. */
    private static long nextCheck(Context context) {
        // Reads the private "sollavo_settings" file; the default of 0 is what a fresh start
        // returns before any check has stored a time.
        return context.getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE).getLong("scheduler_time", 0);
    }

    @Test
    public void periodicCheckReadsTheShowsAgainAndKeepsTheReminders() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The true argument starts the load; the await below waits until the shows it brings in
        // are available.
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getShows(false, "null") != null);
        ShowModel coming = null;
        // Only the first show with a FUTURE tense is kept; later future shows are skipped because
        // coming is no longer null.
        for (ShowModel show : SollavoDataStore.getInstance().getShows(false, "null").getAllShows()) {
            if (coming == null && show.getTense() == DateHelper.Tense.FUTURE) {
                coming = show;
            }
        }
        RemindersManager.getInstance().scheduleReminder(coming, false);

        // The request count is taken here, before the run, so the search below covers only
        // requests that the check sent.
        int before = station.server().getRequests().size();
        assertTrue(runCheck(context) instanceof ListenableWorker.Result.Success);
        // the work is done when the shows are read and the next check is set, in 12 hours
        assertEquals(System.currentTimeMillis() + 12 * 3600_000L, nextCheck(context), 60_000);
        // Polls until a getShows request appears among the requests logged after the count taken
        // before the run; earlier ones are skipped by subList(before, size).
        StationServerRule.await(() -> {
            List<JSONObject> requests = station.server().getRequests();
            for (JSONObject request : requests.subList(before, requests.size())) {
                if ("getShows".equals(request.optString("requestType"))) {
                    return true;
                }
            }
            return false;
        });
        // The lambda needs an effectively final variable, and coming is reassigned in the loop, so
        // it is copied here.
        ShowModel reminded = coming;
        StationServerRule.await(() -> RemindersManager.getInstance().hasReminder(reminded));
    }
}
