/*
 * Robolectric tests of the list pages that open from the main screen's page menu. Before each
 * test, the features are loaded and the tabs screen is built. A helper taps a menu title, checks
 * that it started GenericListActivity, builds that page from the same intent, and lays out its
 * window. Swipes are replayed as raw touch events, followed by idle time on the main looper, and
 * the snackbar's Undo is found by its text. The tests check that the list pages and the favourites
 * and reminder managers agree after likes, swipes, undo and reminder alarms.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.fragments.RecentShowsFragmentTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenericListActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * The main screen; each test opens its pages from this screen's page menu.
     */
    private TabsBaseActivity main;

    /**
     * The features must be loaded before the main screen is built.
     */
    @Before
    public void openMainScreen() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        main = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
    }

    /** Taps the page menu's item with that title and opens the page it starts. */
    private GenericListActivity openFromMenu(String title) throws Exception {
        // tapInPageMenu and layoutView are static helpers shared from TabsBaseActivityTest.
        TabsBaseActivityTest.tapInPageMenu(main, title);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GenericListActivity.class.getName(), started.getComponent().getClassName());
        // The page is built from the started intent itself, so it receives the same extras the
        // menu set.
        GenericListActivity page = Robolectric.buildActivity(GenericListActivity.class, started).setup().get();
        // Lays out the whole window so the list's rows exist as child views.
        TabsBaseActivityTest.layoutView(page.getWindow().getDecorView());
        return page;
    }

    /** Drags the row at that position across the list, as a finger swipes it away. */
    private static void swipe(GenericListActivity page, RecyclerView list, int position) {
        // The position is a child index among the laid-out rows, not an adapter position.
        View row = list.getChildAt(position);
        // Every event uses the row's vertical centre, so the whole drag stays on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves from x 60 in steps of 50, nineteen moves in all, each timed x/5 ms after the
        // press. For example, x 60 comes at 12 ms and the last move, at x 960, comes at 192 ms;
        // the lift follows at 250 ms and x 1000.
        for (int x = 60; x <= 1000; x += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + x / 5, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, 1000, y, 0));
        // Two seconds of main-looper time let the swipe animation and the removal finish before
        // the window is laid out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TabsBaseActivityTest.layoutView(page.getWindow().getDecorView());
    }

    /** Taps the snackbar's undo. */
    private static void undo(GenericListActivity page) {
        // Half a second lets the snackbar appear before its Undo button is searched for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // If no Undo text is shown, findText returns null and the click throws
        // NullPointerException.
        View button = findText(page.getWindow().getDecorView(), "Undo");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TabsBaseActivityTest.layoutView(page.getWindow().getDecorView());
    }

    /**
     * A depth-first search that returns the first TextView whose text equals the given string;
     * contentEquals compares the CharSequence without converting it to a String.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void favouritesListTheLikedShowsAndASwipeUnlikesWithUndo() throws Exception {
        // The string "null" is passed as an argument here, and the same arguments are used to read
        // the loaded shows afterwards.
        SollavoDataStore.getInstance().getShows(true, "null");
        StationServerRule.await(() -> SollavoDataStore.getInstance().getShows(false, "null") != null);
        List<ShowModel> shows = SollavoDataStore.getInstance().getShows(false, "null").getAllShows();
        // Two shows are liked before the page opens, so the list starts with both of them.
        FavoritesManager.getInstance().like(shows.get(0));
        FavoritesManager.getInstance().like(shows.get(1));

        GenericListActivity page = openFromMenu("Favourites");
        RecyclerView list = page.findViewById(R.id.list);
        List<String> shown = RecentShowsFragmentTest.texts(list);
        assertTrue(shown.toString(), shown.contains(shows.get(0).getName()) && shown.contains(shows.get(1).getName()));

        // Swiping the first row unlikes only the first show: one item is left, and the liked list
        // holds only the second show.
        swipe(page, list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(List.of(shows.get(1)), FavoritesManager.getInstance().getLikedShows());
        // Undo puts the show back both in the list and in the likes.
        undo(page);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(FavoritesManager.getInstance().isLiked(shows.get(0)));
        // a tap on a liked show opens it in the player
        list.getChildAt(0).performClick();
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(shows.get(0), player.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY));
    }

    @Test
    public void scheduleSetsAReminderThatRemindersListAndASwipeCancels() throws Exception {
        GenericListActivity schedule = openFromMenu("Schedule");
        RecyclerView list = schedule.findViewById(R.id.list);
        StationServerRule.await(() -> list.getAdapter().getItemCount() > 0);
        TabsBaseActivityTest.layoutView(schedule.getWindow().getDecorView());
        // the last show is tomorrow's, so it has not started
        List<String> shown = RecentShowsFragmentTest.texts(list);
        assertTrue(shown.toString(), shown.contains("Night Tide"));
        // The last laid-out row is tomorrow's show, so its start is still ahead and a reminder can
        // be set for it.
        View tomorrow = list.getChildAt(list.getChildCount() - 1);
        tomorrow.performClick();
        // One tap sets exactly one reminder.
        assertEquals(1, RemindersManager.getInstance().getReminders().size());
        ShowModel show = RemindersManager.getInstance().getReminders().iterator().next().getShow();
        // The alarm must trigger at the show's start time, in milliseconds, as DateHelper.calendar
        // parses it.
        long start = DateHelper.calendar(show.getStartTime()).getTimeInMillis();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime == start));

        GenericListActivity reminders = openFromMenu("Reminders");
        RecyclerView reminded = reminders.findViewById(R.id.list);
        // The reminders page lists the show whose reminder was just set.
        assertTrue(RecentShowsFragmentTest.texts(reminded).contains(show.getName()));
        // Swiping the only row removes the reminder, and both the list and the manager end up
        // empty.
        swipe(reminders, reminded, 0);
        assertEquals(0, reminded.getAdapter().getItemCount());
        assertTrue(RemindersManager.getInstance().getReminders().isEmpty());
        // the alarm's intent is cancelled, which takes the alarm off the device's schedule
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.triggerAtTime == start)
                .allMatch(a -> shadowOf(a.operation).isCanceled()));
    }
}
