/*
 * Checks the generic list adapter against the podcast posts served by the rule's station server.
 * podcasts fetches them through the data store's notification listener, and list builds a laid-out
 * RecyclerView of a given page type. That list's listener records each tap's model and index in a
 * shared list. The first test reads cell titles, the last divider and one row tap; the second
 * checks that a playlist card and its image each report the card's row.
 */
package com.sollavo.v2.adapter;

import static com.sollavo.testing.StationServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.view.FeedCardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast page binds the server's posts into its cells and reports a tapped row; a playlist's
 * cards report theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericListAdapterTest {

    /**
     * Public, as JUnit requires for a rule field; the data store fetch below is answered by the
     * server this rule runs.
     */
    @Rule
    public StationServerRule station = new StationServerRule();

    /** The stand-in station's podcast posts. */
    private static PostsModel podcasts() throws Exception {
        // Collects whatever the listener receives, a model or an error, so the await ends on
        // either outcome.
        List<Object> fetched = new ArrayList<>();
        SollavoDataStore store = SollavoDataStore.getInstance();
        DataStore.ModelsListener listener = new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String notificationName, Object model) {
                fetched.add(model);
            }

            @Override
            public void onModelFetchFailed(String notificationName, Throwable error) {
                fetched.add(error);
            }
        };
        // Registered before the fetch starts so an early answer is still heard; the name joins the
        // notification prefix with the same podcasts and null values passed to getPosts.
        store.registerListener(listener, "PODCAST_POSTS_NOTIFICATIONpodcastsnull");
        // The fetch answers through the listener instead of returning the posts, hence the await.
        store.getPosts(PostsModel.Type.PODCASTS, "podcasts", "null", true);
        await(() -> !fetched.isEmpty());
        // Unregistered under the same name, so the listener stops receiving once the first answer
        // is in.
        store.unregisterListener(listener, "PODCAST_POSTS_NOTIFICATIONpodcastsnull");
        // If the fetch failed, the first entry is a Throwable and this cast throws
        // ClassCastException, failing the test there.
        return (PostsModel) fetched.get(0);
    }

    /** A list of the page type showing the posts; each tap's model and index go to taps. */
    private static RecyclerView list(AppCompatActivity activity, PageModel.Type type, PostsModel posts, List<Object[]> taps) {
        // Both onItemClick overloads record the same pair, so the tests count taps whichever
        // overload the adapter calls.
        GenericListAdapter adapter = new GenericListAdapter(activity, type, new GenericListAdapter.GenericListListener() {
            @Override
            public void onItemClick(Model model, int index) {
                taps.add(new Object[]{model, index});
            }

            @Override
            public void onItemClick(Model model, View view, int index) {
                taps.add(new Object[]{model, index});
            }

            // Podcast results and toasts are not checked, so these callbacks do nothing.
            @Override
            public void setPodcastsResult(String tag) {
            }

            @Override
            public void showToast(String text) {
            }
        });
        // A new list holding the same post objects, so the assertSame checks can compare taps with
        // entries of posts.getPosts().
        adapter.setItems(new ArrayList<>(posts.getPosts()));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lays the rows out before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void bindsThePostsAndReportsATap() throws Exception {
        PostsModel posts = podcasts();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Object[]> taps = new ArrayList<>();
        RecyclerView list = list(activity, PageModel.Type.PODCAST, posts, taps);

        // Only rows attached as children are read, in on-screen order.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cell_title)).getText().toString());
        }
        assertEquals(List.of("Storm stories", "Songs of the sea", "Fishing at dawn", "The old lighthouse"), titles);
        // The fourth row is the last post, and its divider is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.divider).getVisibility());

        // Tapping row 1 must report exactly one tap carrying the same post object and index 1.
        list.getChildAt(1).performClick();
        assertEquals(1, taps.size());
        assertSame(posts.getPosts().get(1), taps.get(0)[0]);
        assertEquals(1, taps.get(0)[1]);
    }

    @Test
    public void playlistCardAndItsImageReportTheirRowOncePerTap() throws Exception {
        PostsModel posts = podcasts();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Object[]> taps = new ArrayList<>();
        RecyclerView list = list(activity, PageModel.Type.PLAYLIST, posts, taps);

        // Taken by adapter position 1, not by child index.
        FeedCardView card = (FeedCardView) list.findViewHolderForAdapterPosition(1).itemView;
        // A plain click on the card is the first tap.
        card.performClick();
        // a finger put on the image opens nothing until it lifts there
        View image = card.getHeroView().getPlaylistImage();
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState: this is a
        // press at (10, 10) at time 0.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one tap after the press alone.
        assertEquals(1, taps.size());
        // The release at the same point 50 ms later completes a click on the image, which is the
        // second tap.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, taps.size());
        // Both taps, from the card and from its image, carry post 1 and index 1.
        for (Object[] tap : taps) {
            assertSame(posts.getPosts().get(1), tap[0]);
            assertEquals(1, tap[1]);
        }
    }
}
