/*
 * Tests the data store against a fake station server, checking both what its listeners hear and
 * what its getters return afterwards. Listeners are registered under notification names made from
 * a fixed prefix and the request's arguments, and a fetch reports to them from another thread, so
 * each test waits on the recorded lists. It covers a cached second read, premium posts together
 * with the show schedule, and a failed fetch reaching the failure callback.
 */
package com.sollavo.core.clients;

import static com.sollavo.testing.StationServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.testing.StationServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SollavoDataStoreTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * The store comes from getInstance, so every test here works on the same instance.
     */
    private final SollavoDataStore store = SollavoDataStore.getInstance();

    /** Counts what it hears. */
    private static class Listener implements DataStore.ModelsListener {
        /**
         * Models and errors in arrival order; the tests read only their sizes and items.
         */
        final List<Object> fetched = new ArrayList<>();
        final List<Throwable> failed = new ArrayList<>();

        @Override
        public void onModelFetched(String notificationName, Object model) {
            fetched.add(model);
        }

        @Override
        public void onModelFetchFailed(String notificationName, Throwable error) {
            failed.add(error);
        }
    }

    @Test
    public void secondGetIsCachedAndEachListenerHearsOnce() throws Exception {
        Listener first = new Listener();
        Listener second = new Listener();
        // Both registration methods are used under one name, and each listener must hear the fetch
        // exactly once.
        store.registerListeners(first, "PODCAST_POSTS_NOTIFICATIONpodcastsnull");
        store.registerListener(second, "PODCAST_POSTS_NOTIFICATIONpodcastsnull");

        store.getPosts(PostsModel.Type.PODCASTS, "podcasts", "null", true);
        await(() -> first.fetched.size() == 1 && second.fetched.size() == 1);
        // The request count after the first fetch is the baseline the cached read must not raise.
        int requests = station.server().getRequests().size();

        // Passing false returns the model directly, with no new request and no new callbacks; it
        // is the same object the listeners got.
        PostsModel posts = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", "null", false);
        assertSame(first.fetched.get(0), posts);
        assertEquals(requests, station.server().getRequests().size());
        assertEquals(1, first.fetched.size());
        assertEquals(1, second.fetched.size());
        // Removes both listeners so they hear nothing more from the shared store.
        store.unregisterListeners(first, "PODCAST_POSTS_NOTIFICATIONpodcastsnull");
        store.unregisterListener(second, "PODCAST_POSTS_NOTIFICATIONpodcastsnull");

        List<String> titles = new ArrayList<>();
        for (PostModel post : posts.getPosts()) {
            titles.add(post.getTitle());
        }
        // The order the posts come back in from the fake server's data must be kept, and indexes
        // start at 0.
        assertEquals(List.of("Storm stories", "Songs of the sea", "Fishing at dawn", "The old lighthouse"), titles);
        assertEquals(0, posts.getPosts().get(0).getIndex());
    }

    @Test
    public void premiumPostsAndTheSchedule() throws Exception {
        Listener listener = new Listener();
        store.registerListener(listener, "PODCAST_PREMIUM_POSTS_NOTIFICATIONpremiumnull");
        // One listener hears two different notifications, so the wait is for 2 models in total, in
        // either order.
        store.registerListener(listener, "SHOWS_NOTIFICATIONnull");
        store.getPosts(PostsModel.Type.PODCASTS_PREMIUM, "premium", true);
        store.getShows(true, "null");
        await(() -> listener.fetched.size() == 2);

        PostsModel premium = store.getPosts(PostsModel.Type.PODCASTS_PREMIUM, "premium", false);
        assertEquals(2, premium.getPosts().size());
        assertTrue(premium.getPosts().get(0).getShow().isPremium());
        ShowsModel shows = store.getShows(false, "null");
        // Of the 10 shows in the schedule, exactly one must be marked live.
        assertEquals(10, shows.getAllShows().size());
        int live = 0;
        for (ShowModel show : shows.getAllShows()) {
            live += show.isLive() ? 1 : 0;
        }
        assertEquals(1, live);
    }

    @Test
    public void failingFetchReachesTheListeners() throws Exception {
        // The server is stopped before the fetch, so the request fails and the failure callback
        // must fire.
        station.stop();
        Listener listener = new Listener();
        store.registerListener(listener, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        store.getClientFeatures(true);
        await(() -> listener.failed.size() == 1);
        // A failure must not also be reported as a fetched model.
        assertTrue(listener.fetched.isEmpty());
        store.unregisterListener(listener, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
    }
}
