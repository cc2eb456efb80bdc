/*
 * Drives SearchActivity with a system-style ACTION_SEARCH intent, checks that it starts
 * BrowseActivity and finishes itself, then builds that BrowseActivity from the captured intent and
 * inspects its list, its empty view and the recent-queries content provider. Each test goes
 * through search(), which returns the results page, while captions() lays the list out at a fixed
 * size so the RecyclerView has child rows to read.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.utils.RecentQueriesProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A search hands the query to BrowseActivity, which lists the stand-in's matching items, shows
 * its empty state when nothing matches and keeps the query in the recent suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    @Before
    public void loadClient() throws Exception {
        // The forced fetch of client features is started here and awaited on the next line, so the
        // activities built later find the features already loaded.
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
    }

    /** Searches the text as the system search would, and opens the results page it starts. */
    private BrowseActivity search(String text) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
        // setup() takes the activity through create, start and resume; SearchActivity must forward
        // the query and finish within that sequence for the next two checks to pass.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Robolectric records started intents instead of launching them, so the results page is
        // built by hand from this intent on the return line.
        Intent browse = shadowOf(search).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertTrue(search.isFinishing());
        return Robolectric.buildActivity(BrowseActivity.class, browse).setup().get();
    }

    private static List<String> captions(RecyclerView list) {
        // A RecyclerView has no child views until it is measured and laid out, and getChildCount()
        // only counts rows that fit in this 1080 by 4000 area, so captions lists the laid-out
        // rows, not every adapter item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must hold a TextView with id browseTextView, or findViewById returns null
            // and getText throws.
            captions.add(((TextView) list.getChildAt(i).findViewById(R.id.browseTextView)).getText().toString());
        }
        return captions;
    }

    @Test
    public void searchListsTheMatchingItemsAndKeepsTheQuery() throws Exception {
        // The padded query checks trimming: the recent suggestions read below must contain plain
        // "harbour".
        BrowseActivity browse = search(" harbour ");
        RecyclerView list = browse.findViewById(R.id.browseList);
        // Results load asynchronously, so the list is read only once the adapter reports items.
        StationServerRule.await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals("[Harbour FM, Harbour News]", captions(list).toString());
        assertEquals(View.GONE, browse.findViewById(R.id.browseEmptyView).getVisibility());

        // The suggestions path is queried with no projection, selection or sort order, so every
        // stored row comes back and each one's "query" column is collected.
        Uri suggestions = Uri.parse("content://" + RecentQueriesProvider.AUTHORITY + "/suggestions");
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(suggestions, null, null, null, null)) {
            List<String> queries = new ArrayList<>();
            while (cursor.moveToNext()) {
                queries.add(cursor.getString(cursor.getColumnIndexOrThrow("query")));
            }
            // The list itself is the failure message, so a failing run shows which queries were
            // stored.
            assertTrue(queries.toString(), queries.contains("harbour"));
        }
    }

    @Test
    public void searchThatMatchesNothingShowsTheEmptyState() throws Exception {
        BrowseActivity browse = search("zeppelin");
        View empty = browse.findViewById(R.id.browseEmptyView);
        // The empty view is awaited rather than asserted at once because the search answer arrives
        // asynchronously; the zero item count is only checked after it shows.
        StationServerRule.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) browse.findViewById(R.id.browseList)).getAdapter().getItemCount());
    }
}
