/*
 * Robolectric tests of on-demand episode playback through PlaybackService, served by the local
 * station server that StationServerRule runs. Before each test, loadPodcasts starts a
 * client-features load and waits until both the features and the podcasts post list are available,
 * then keeps the list in posts. Most tests start an episode through play(), which hands it to the
 * service, marks it as the played show in PlaybackDataStore and waits for PLAYING. Tests then
 * seek, rewind, change speed, pause and resume, step between episodes or stop, and check
 * positions, the played show and stored positions. After each test the ServiceHost destroys the
 * service.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.audiomonster.AudioMonster;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testing.FreshProcess;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnDemandPlaybackTest {

    /**
     * The rule runs the server the data stores load from; tests can stop it to take the network
     * away.
     */
    @Rule
    public StationServerRule station = new StationServerRule();

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * ServiceHost holds the PlaybackService that the helper calls start; service() is null until
     * it runs, which the waits below check first.
     */
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);
    /**
     * Filled in setup; a test may insert into this list, which shifts the indexes it uses
     * afterwards.
     */
    private List<PostModel> posts;

    @Before
    public void loadPodcasts() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // The forced load runs in the background, so the no-argument getter and the posts getter
        // are asked again inside the wait until neither returns null.
        store.getClientFeatures(true);
        StationServerRule.await(() -> store.getClientFeatures() != null
                && store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        posts = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts();
    }

    @After
    public void stopService() {
        host.destroy();
    }

    /** Plays the episode as the app's players do: the service gets it, then it is the played show. */
    private PlaybackService play(ShowModel episode) throws InterruptedException {
        PlaybackServiceHelper.play(context, episode, "podcasts");
        PlaybackDataStore.getInstance().setPlayedShow(episode);
        // The wait needs the service to exist, to be PLAYING and to have this episode as the
        // played show, so the caller only gets a service that is playing this episode.
        host.await(() -> host.service() != null && host.service().getPlaybackState() == PlaybackService.PlaybackState.PLAYING
                && episode.equals(PlaybackDataStore.getInstance().getPlayedShow()));
        return host.service();
    }

    @Test
    public void episodePlaysSeeksRewindsAndChangesSpeed() throws Exception {
        PlaybackService service = play(posts.get(0).getShow());
        // The served episode is 40 s long; the delta of 100 accepts any duration from 39,900 to
        // 40,100 ms.
        assertEquals(40_000, service.getDuration(), 100);
        service.setPosition(20_000);
        // The seek takes effect asynchronously, so the test waits until the position reaches it
        // before rewinding.
        host.await(() -> service.getPosition() >= 20_000);
        service.rewindsPlayback(-10);
        // From about 20,000 ms a 10 s rewind lands near 10,000 ms; waiting for anything under
        // 15,000 leaves room for playback to keep moving.
        host.await(() -> service.getPosition() < 15_000);
        service.setPlayerSpeed(1.5f, 1f);
        // The speed change is checked through the latest data AudioMonster holds, where
        // PLAYER_SPEED must read x1.5.
        assertEquals("x1.5", AudioMonster.getInstance().getLatestData().get("PLAYER_SPEED"));
    }

    @Test
    public void aRewindAfterAPauseStaysBeforeTheStoredPosition() throws Exception {
        PlaybackService service = play(posts.get(0).getShow());
        service.setPosition(25_000);
        host.await(() -> service.getPosition() >= 25_000);
        // the pause stores where it was, and playing on starts from there
        PlaybackServiceHelper.pause(context);
        host.await(() -> service.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);
        PlaybackServiceHelper.resume(context);
        host.await(() -> service.getPlaybackState() == PlaybackService.PlaybackState.PLAYING);

        // From about 25,000 ms a 15 s rewind lands near 10,000 ms; the wait lets playback move on
        // to 12,000, and staying under 20,000 shows it did not jump back to the stored 25,000.
        service.rewindsPlayback(-15);
        host.await(() -> service.getPosition() >= 12_000);
        assertTrue(service.getPosition() < 20_000);
    }

    @Test
    public void nextAndPreviousSwitchEpisodes() throws Exception {
        // With the PODCASTS switch type, next and previous step through the podcast posts.
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.PODCASTS);
        // a post that carries no show, a notice among the episodes, is stepped over
        posts.add(2, new PostModel(new JSONObject().put("type", "podcast").put("title", "Notice")));
        // After the insert at index 2, the episode that was third sits at index 3, so next from
        // post 1 must skip the notice and land on 3, and previous from 3 must skip it back to 1.
        play(posts.get(1).getShow());
        PlaybackServiceHelper.nextButtonPressed(context);
        host.await(() -> posts.get(3).getShow().equals(PlaybackDataStore.getInstance().getPlayedShow()));
        PlaybackServiceHelper.previousButtonPressed(context);
        host.await(() -> posts.get(1).getShow().equals(PlaybackDataStore.getInstance().getPlayedShow()));
    }

    @Test
    public void nextMovesThroughTheScheduleBeforeTheConfigHasCome() throws Exception {
        FreshProcess.start();
        SollavoDataStore store = SollavoDataStore.getInstance();
        // The string "null" is passed as the sources argument, the same value the listener's
        // onGetSources returns below.
        StationServerRule.await(() -> store.getShows(false, "null") != null);
        List<ShowModel> shows = new ArrayList<>(store.getShows(false, "null").getAllShows());
        // Sorting by start time makes shows.get(1) the show right after shows.get(0), the one next
        // must choose.
        shows.sort(Comparator.comparing(ShowModel::getStartTime));
        // with the server gone the config can't come while the switcher runs
        station.stop();
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.SHOWS);
        // The switcher steps from the played show, so the earliest show is set as its starting
        // point.
        PlaybackDataStore.getInstance().setPlayedShow(shows.get(0));
        // the switcher as the service runs it for "next"
        ShowModel[] next = new ShowModel[1];
        new ShowSwitcherAsync(RegistrationManager.getInstance(context), "com.sollavo.core.player.action.NEXT",
                PlayerWrapper.State.STARTED, new ShowSwitcherAsync.OnShowChangedListener() {
            public String onGetSources() { return "null"; }
            public int onGetPosition() { return 0; }
            public void onPositionSet(int position) { }
            public void onMediaSessionStateChanges(PlayerWrapper.State state) { }
            public void onShowChanged(ShowModel show) { next[0] = show; }
        }).execute();
        StationServerRule.await(() -> next[0] != null);
        // The features are still null here, which shows the next show was chosen without the
        // config.
        assertNull(store.getClientFeatures());
        assertEquals(shows.get(1), next[0]);
    }

    @Test
    public void storedPositionResumes() throws Exception {
        ShowModel episode = posts.get(0).getShow();
        PlaybackService service = play(episode);
        service.setPosition(25_000);
        host.await(() -> service.getPosition() >= 25_000);
        PlaybackServiceHelper.stop(context);
        // Stopping takes the service back to INITIAL, and the 25,000 ms position is kept in
        // PreferenceSettings under the episode's stream URL.
        host.await(() -> service.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);

        play(episode);
        // Playing the same episode again must resume from the stored position, read through
        // whichever service host holds now.
        host.await(() -> host.service().getPosition() >= 25_000);
        assertTrue(PreferenceSettings.getInstance().getShowPosition(episode.getStreamUrl()) >= 25_000);
    }
}
