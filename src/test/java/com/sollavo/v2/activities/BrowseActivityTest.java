/*
 * Opens the list page for genericID "main" after loading the client's features, waits for its
 * three rows, and follows two of them. Clicking a sub-list row must start BrowseActivity with that
 * list's id. The test builds that page by hand and checks its rows and title. Clicking a station
 * row must start the tabs activity and make the station current. rowWith lays the list out at a
 * fixed size so that its rows exist as child views before they are searched.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

/**
 * A list page shows the list's rows; a sub-list row opens its own page, and a station of the
 * client becomes the current one on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    private static View rowWith(RecyclerView list, String caption) {
        // A RecyclerView only creates child rows during layout, so the list is measured and laid
        // out at exactly 1080 by 4000 px; rows that do not fit in that height are not children and
        // would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.browseTextView);
            // contentEquals compares against any CharSequence, so styled text in the row still
            // matches a plain caption.
            if (caption.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + caption);
    }

    @Test
    public void listPageShowsItsRowsAndOpensThem() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        Intent intent = new Intent().putExtra("genericID", "main");
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
        RecyclerView list = browse.findViewById(R.id.browseList);
        // The rows arrive after an asynchronous load, so the test waits for the adapter count
        // rather than checking it at once.
        StationServerRule.await(() -> list.getAdapter().getItemCount() == 3);

        rowWith(list, "Music stations").performClick();
        // getNextStartedActivity removes the intent it returns, so the later call on the same
        // activity sees only the intent started after it.
        Intent music = shadowOf(browse).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), music.getComponent().getClassName());
        assertEquals("music", music.getStringExtra("genericID"));
        // Robolectric does not start the activity itself, so the captured intent is used to build
        // the music page.
        BrowseActivity musicPage = Robolectric.buildActivity(BrowseActivity.class, music).setup().get();
        RecyclerView musicList = musicPage.findViewById(R.id.browseList);
        StationServerRule.await(() -> musicList.getAdapter().getItemCount() == 2);
        rowWith(musicList, "Jazz on the Pier");
        // The sub-list page takes its action bar title from the caption of the row that opened it.
        assertEquals("Music stations", musicPage.getSupportActionBar().getTitle().toString());

        // The first list is laid out again by rowWith, so its rows are still found after the other
        // page was opened.
        rowWith(list, "Harbour FM").performClick();
        Intent main = shadowOf(browse).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), main.getComponent().getClassName());
        // Clicking the station row sets "5001" as the current station before the main screen
        // opens.
        assertEquals("5001", SollavoDataStore.getInstance().getCurrentStationId());
    }
}
