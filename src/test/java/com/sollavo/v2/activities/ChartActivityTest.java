/*
 * Robolectric tests of the chart screen. Each test first fetches the client features through the
 * data store and waits on the station server rule until they arrive. The first test checks the
 * achievement header and the ranked user list. The second checks that the current achievement icon
 * is enlarged both on the first open and after a restart. The third counts visible banner ads in
 * the chart screen and in the car-mode screen. Because Robolectric does no automatic layout, the
 * tests measure views by hand before they read child views or heights.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.StationServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    @Test
    public void chartShowsTheRankedUsersWithTheAchievements() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        // The chart holder becomes visible once the chart data has loaded, so every assertion
        // below waits on it.
        View holder = chart.findViewById(R.id.mainChartHolder);
        StationServerRule.await(() -> holder.getVisibility() == View.VISIBLE);

        assertEquals("Silver listener", ((TextView) chart.findViewById(R.id.achievementTitle)).getText().toString());
        assertEquals(chart.getString(R.string.chart_achievement_subtitle),
                ((TextView) chart.findViewById(R.id.achievementSubtitle)).getText().toString());
        // The achievement row holds one child view for each of six levels.
        assertEquals(6, ((LinearLayout) chart.findViewById(R.id.achievementList)).getChildCount());
        assertEquals("Top listeners", chart.getSupportActionBar().getTitle().toString());

        RecyclerView users = chart.findViewById(R.id.chartUsersList);
        // The list is measured and laid out at 1080 by 4000 pixels so the adapter binds its rows
        // as child views; getChildAt returns them only after this.
        users.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        users.layout(0, 0, 1080, 4000);
        // the current user's header, then the users in rank order
        assertEquals(5, users.getAdapter().getItemCount());
        // Child 0 is the header, so child 1 is the top-ranked user and child 4 is the last of the
        // four users.
        assertEquals("Maya Reef", ((TextView) users.getChildAt(1).findViewById(R.id.usersFullName)).getText().toString());
        assertEquals("Ben Marsh", ((TextView) users.getChildAt(4).findViewById(R.id.usersFullName)).getText().toString());
    }

    @Test
    public void theCurrentLevelIconGrowsOnOpenAndOnRestart() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        // The controller is kept so the second pass can stop and restart this same activity
        // instance.
        ActivityController<ChartActivity> controller = Robolectric.buildActivity(ChartActivity.class).setup();
        LinearLayout row = controller.get().findViewById(R.id.achievementList);
        // Pass 0 checks the first open. Pass 1 first runs stop, restart, start and resume, and
        // then checks that the icon is enlarged again.
        for (int start = 0; start < 2; start++) {
            if (start > 0) {
                controller.stop().restart().start().resume();
            }
            // "Silver listener", the third level
            View current = row.getChildAt(2);
            // The icon's enlargement has been applied once the current icon's layout height is no
            // longer WRAP_CONTENT.
            StationServerRule.await(() -> current.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT);
            // The row is measured with an unspecified height so each child takes its own height.
            // The current level, at index 2, is then compared with the level below it, at index 1.
            row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            assertTrue(current.getMeasuredHeight() > row.getChildAt(1).getMeasuredHeight());
        }
    }

    @Test
    public void theFloatingChartShowsTheBannerAndCarModeNone() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        // The chart screen must hold exactly one visible banner, and the car-mode screen must hold
        // none.
        assertEquals(1, banners(chart.findViewById(android.R.id.content)));
        CarModeActivity car = Robolectric.buildActivity(CarModeActivity.class).setup().get();
        assertEquals(0, banners(car.findViewById(android.R.id.content)));
    }

    /** How many banner ads the views below hold. */
    private static int banners(View view) {
        // A view counts only if it is itself a visible AdView; the visibility of its parents is
        // not checked.
        int count = view instanceof com.facebook.ads.AdView && view.getVisibility() == View.VISIBLE ? 1 : 0;
        // For a view that is not a ViewGroup, the loop condition fails at once, so a leaf returns
        // only its own count.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += banners(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }
}
