/*
 * Drives RecentShowsActivity and its fragment with podcast posts from the station server, written
 * into the recent list through PreferenceSettings before the activity is built. rows measures and
 * lays out the list at a fixed size and joins each row's visible texts. count then matches a title
 * against those joined rows, so the checks do not depend on the row layout. The tests cover order,
 * search, clearing filters and refresh, a query kept in the toolbar across a reload, recreating
 * the activity, and a refresh with no network.
 */
package com.sollavo.v2.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.activities.RecentShowsActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent shows page lists the posts opened before, newest first; the search narrows them,
 * "clear filters" restores them and a swipe refresh reloads them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentShowsFragmentTest {

    /**
     * Public, as JUnit requires for a rule field; podcasts below fetches from the server it runs.
     */
    @Rule
    public StationServerRule station = new StationServerRule();

    /** The texts the views below show, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The loop condition doubles as the ViewGroup check, so a leaf view ends the recursion;
        // the walk is depth-first, parent before children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The first text of each row, in order. */
    static List<String> rows(RecyclerView list) {
        // Forces a layout at 1080 by 4000 pixels so rows exist as children without a window pass;
        // only rows that fit that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // One row's texts are joined with | into a single string.
            rows.add(String.join("|", texts(list.getChildAt(i))));
        }
        return rows;
    }

    static List<PostModel> podcasts() throws Exception {
        // Client features are requested and awaited before the posts are asked for.
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        // The first call starts the fetch; calls with the same arguments are then polled until the
        // store returns a model, and the last call reads it.
        SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "podcasts", false);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts();
    }

    private static int count(List<String> rows, String title) {
        int n = 0;
        for (String row : rows) {
            // Matches by substring, so a title contained in another row's text would also count.
            n += row.contains(title) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void recentPostsAreListedFilteredAndReloaded() throws Exception {
        List<PostModel> posts = podcasts();
        PreferenceSettings settings = PreferenceSettings.getInstance();
        // Written as posts 3, 2 and 1, so post 1 is the newest.
        settings.writePostToRecentList(posts.get(3));
        settings.writePostToRecentList(posts.get(2));
        settings.writePostToRecentList(posts.get(1));

        RecentShowsActivity activity = Robolectric.buildActivity(RecentShowsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.videosList);
        List<String> shown = rows(list);
        // The shown rows serve as the failure message.
        assertEquals(shown.toString(), 3, shown.size());
        // newest first, as the recent list keeps them
        assertEquals(1, count(shown.subList(0, 1), posts.get(1).getTitle()));
        assertEquals(1, count(shown.subList(2, 3), posts.get(3).getTitle()));

        RecentShowsFragment fragment = (RecentShowsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.recent_shows_fragment);
        // The first six characters of post 2's title, upper-cased, must still match only that
        // post; a title shorter than six characters would make substring throw.
        fragment.searchProcessing(posts.get(2).getTitle().substring(0, 6).toUpperCase());
        shown = rows(list);
        assertEquals(shown.toString(), 1, shown.size());
        assertEquals(1, count(shown, posts.get(2).getTitle()));

        // Clearing the filters brings back all three rows.
        activity.findViewById(R.id.clearFilters).performClick();
        assertEquals(3, rows(list).size());

        // A post written after the page opened appears only after onRefresh, and at the top.
        settings.writePostToRecentList(posts.get(0));
        fragment.onRefresh();
        shown = rows(list);
        assertEquals(shown.toString(), 4, shown.size());
        assertEquals(1, count(shown.subList(0, 1), posts.get(0).getTitle()));
    }

    @Test
    public void theToolbarsQueryStillFiltersAfterAReload() throws Exception {
        List<PostModel> posts = podcasts();
        PreferenceSettings.getInstance().writePostToRecentList(posts.get(1));
        RecentShowsActivity activity = Robolectric.buildActivity(RecentShowsActivity.class).setup().get();
        // The search view is the action view of the toolbar's search item, taken from the options
        // menu Robolectric recorded.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_item).getActionView();
        // The false argument sets the query text without submitting it.
        search.setQuery(posts.get(1).getTitle(), false);

        // a reload lists the post opened since, narrowed by the query the toolbar still holds
        PreferenceSettings.getInstance().writePostToRecentList(posts.get(2));
        ((RecentShowsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recent_shows_fragment)).onRefresh();
        // Of the two recent posts, only post 1 matches the query.
        List<String> shown = rows(activity.findViewById(R.id.videosList));
        assertEquals(shown.toString(), 1, shown.size());
        assertEquals(1, count(shown, posts.get(1).getTitle()));
    }

    @Test
    public void aRecreatedPageKeepsOneListAndTheSearchFiltersIt() throws Exception {
        List<PostModel> posts = podcasts();
        PreferenceSettings.getInstance().writePostToRecentList(posts.get(2));
        PreferenceSettings.getInstance().writePostToRecentList(posts.get(1));
        // Recreation must leave the fragment manager with a single fragment.
        ActivityController<RecentShowsActivity> controller = Robolectric.buildActivity(RecentShowsActivity.class).setup();
        controller.recreate();
        RecentShowsActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_item).getActionView();
        // The search still narrows the two posts to one on the recreated page.
        search.setQuery(posts.get(1).getTitle(), false);
        List<String> shown = rows(activity.findViewById(R.id.videosList));
        assertEquals(shown.toString(), 1, shown.size());
    }

    @Test
    public void offlineWithNothingDownloadedAReloadEmptiesTheList() throws Exception {
        List<PostModel> posts = podcasts();
        PreferenceSettings.getInstance().writePostToRecentList(posts.get(1));
        RecentShowsActivity activity = Robolectric.buildActivity(RecentShowsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.videosList);
        assertEquals(1, rows(list).size());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the device appear to have no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((RecentShowsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recent_shows_fragment)).onRefresh();
        // The refresh empties the list and shows the empty view.
        assertEquals(0, rows(list).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }
}
