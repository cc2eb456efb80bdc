package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.audiomonster.AudioMonster;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnDemandPlaybackTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    private final Context context = ApplicationProvider.getApplicationContext();
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);
    private List<PostModel> posts;

    @Before
    public void loadPodcasts() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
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
        host.await(() -> host.service() != null && host.service().getPlaybackState() == PlaybackService.PlaybackState.PLAYING
                && episode.equals(PlaybackDataStore.getInstance().getPlayedShow()));
        return host.service();
    }

    @Test
    public void episodePlaysSeeksRewindsAndChangesSpeed() throws Exception {
        PlaybackService service = play(posts.get(0).getShow());
        assertEquals(40_000, service.getDuration(), 100);
        service.setPosition(20_000);
        host.await(() -> service.getPosition() >= 20_000);
        service.rewindsPlayback(-10);
        host.await(() -> service.getPosition() < 15_000);
        service.setPlayerSpeed(1.5f, 1f);
        assertEquals("x1.5", AudioMonster.getInstance().getLatestData().get("PLAYER_SPEED"));
    }

    @Test
    public void nextAndPreviousSwitchEpisodes() throws Exception {
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.PODCASTS);
        play(posts.get(1).getShow());
        PlaybackServiceHelper.nextButtonPressed(context);
        host.await(() -> posts.get(2).getShow().equals(PlaybackDataStore.getInstance().getPlayedShow()));
        PlaybackServiceHelper.previousButtonPressed(context);
        host.await(() -> posts.get(1).getShow().equals(PlaybackDataStore.getInstance().getPlayedShow()));
    }

    @Test
    public void storedPositionResumes() throws Exception {
        ShowModel episode = posts.get(0).getShow();
        PlaybackService service = play(episode);
        service.setPosition(25_000);
        host.await(() -> service.getPosition() >= 25_000);
        PlaybackServiceHelper.stop(context);
        host.await(() -> service.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);

        play(episode);
        host.await(() -> host.service().getPosition() >= 25_000);
        assertTrue(PreferenceSettings.getInstance().getShowPosition(episode.getStreamUrl()) >= 25_000);
    }
}
