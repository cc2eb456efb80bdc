/*
 * Drives the playback service the way a car media browser would: it connects through a media
 * browser, walks the tree of stations, a station's live entry and its on-demand episodes, plays an
 * episode, and searches. The service is created by a test host and bound through Robolectric's
 * shadow application, and callbacks arrive asynchronously, so each step waits with host.await. The
 * last test checks that a search still answers after the server stops and the station changes.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    private final Context context = ApplicationProvider.getApplicationContext();
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);
    private MediaBrowserCompat browser;

    @Before
    public void connect() throws Exception {
        // Client features are fetched and waited for before the service starts, so the service can
        // use them from the beginning.
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        ComponentName component = new ComponentName(context, PlaybackService.class);
        PlaybackService service = host.create();
        // Makes bindService for this component hand back the service's media-browser binder, which
        // is how the browser reaches the service.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).setComponentNameAndServiceForBindService(
                component, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // A one-element array lets the callback set a flag that the wait lambda can read.
        boolean[] connected = new boolean[1];
        browser = new MediaBrowserCompat(context, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        browser.connect();
        host.await(() -> connected[0]);
    }

    @After
    public void disconnect() {
        browser.disconnect();
        host.destroy();
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) throws InterruptedException {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                // Cleared before adding in case the callback fires more than once; the last list
                // wins.
                items.clear();
                items.addAll(children);
            }
        });
        // Waits for the first non-empty list, then unsubscribes so later calls start fresh.
        host.await(() -> !items.isEmpty());
        browser.unsubscribe(parentId);
        return items;
    }

    @Test
    public void browseStationsLiveAndOnDemandThenPlay() throws Exception {
        List<MediaBrowserCompat.MediaItem> stations = children(browser.getRoot());
        // The root lists two stations; the first is expected to be "Harbour FM".
        assertEquals(2, stations.size());
        assertEquals("Harbour FM", stations.get(0).getDescription().getTitle().toString());

        List<MediaBrowserCompat.MediaItem> station = children(stations.get(0).getMediaId());
        // Under a station, the first child is the playable live entry and the second is the
        // browsable on-demand folder.
        assertEquals("LIVE", station.get(0).getDescription().getTitle().toString());
        assertTrue(station.get(0).isPlayable());
        assertTrue(station.get(1).isBrowsable());

        List<MediaBrowserCompat.MediaItem> episodes = children(station.get(1).getMediaId());
        assertEquals(5, episodes.size());
        MediaBrowserCompat.MediaItem episode = episodes.get(1);
        assertTrue(episode.isPlayable());

        // The episode's extras are passed on with its id, as the browser would pass them.
        controls().playFromMediaId(episode.getMediaId(), episode.getDescription().getExtras());
        // Both conditions must hold: the player reports PLAYING and a played show has been set,
        // whose name must then equal the episode title.
        host.await(() -> PlaybackService.getInstance().getPlaybackState() == PlaybackService.PlaybackState.PLAYING
                && PlaybackDataStore.getInstance().getPlayedShow() != null);
        assertEquals(episode.getDescription().getTitle().toString(), PlaybackDataStore.getInstance().getPlayedShow().getName());
    }

    private MediaControllerCompat.TransportControls controls() {
        return new MediaControllerCompat(context, browser.getSessionToken()).getTransportControls();
    }

    @Test
    public void searchReturnsPlayableResults() throws Exception {
        // A search-based play comes first, and the browse search that follows must then find
        // "storm".
        controls().playFromSearch("storm", new Bundle());
        List<MediaBrowserCompat.MediaItem> found = new ArrayList<>();
        host.await(() -> {
            if (found.isEmpty()) {
                // A new search is sent on each poll until one returns results; a poll made after
                // results arrive sends nothing.
                browser.search("storm", null, new MediaBrowserCompat.SearchCallback() {
                    @Override
                    public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                        found.addAll(items);
                    }
                });
            }
            return !found.isEmpty();
        });
        assertEquals("Storm stories", found.get(0).getDescription().getTitle().toString());
        assertTrue(found.get(0).isPlayable());
    }

    /** Searches and waits for the answer, results or an error. */
    private void awaitSearchAnswer(String query) throws InterruptedException {
        // Set by either callback, so the wait ends on results or an error alike.
        boolean[] answered = new boolean[1];
        browser.search(query, null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String q, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                answered[0] = true;
            }

            @Override
            public void onError(String q, Bundle extras) {
                answered[0] = true;
            }
        });
        host.await(() -> answered[0]);
    }

    @Test
    public void searchAnswersWhenItHasNothingToGive() throws Exception {
        // nothing searched for yet
        awaitSearchAnswer("storm");
        // found, then the station changes while its podcasts can't be loaded
        controls().playFromSearch("storm", new Bundle());
        // Waits until the search-based play has chosen a show.
        host.await(() -> PlaybackDataStore.getInstance().getPlayedShow() != null);
        station.stop();
        // The server is already down, so the new station's podcasts cannot load, and the search
        // must still answer.
        SollavoDataStore.getInstance().setCurrentStation("5002");
        awaitSearchAnswer("storm");
    }
}
