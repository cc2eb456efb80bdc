/*
 * Robolectric tests of the car-mode screen. Two tests first ask the data store to fetch the client
 * features, wait on the station server rule until the features and the current show are known, and
 * only then build the activity, so its labels can be checked. Playback is driven by clicking the
 * play/stop button and read back through PlaybackServiceHelper's state, while ServiceHost runs
 * PlaybackService. The autoplay test starts no fetch, so it checks what the screen does before any
 * show is known.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarModeActivityTest {

    /**
     * Serves the station data that the store fetches; every wait on store data below depends on
     * this rule.
     */
    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * Hosts the playback service that the screen starts; every playback check waits through its
     * await.
     */
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);

    /**
     * Tears down the hosted service after each test.
     */
    @After
    public void stopService() {
        host.destroy();
    }

    @Test
    public void carModeShowsTheShowTogglesTheLiveStreamAndCloses() throws Exception {
        // The call with true starts the fetch; the await then polls the no-argument getters until
        // both the features and the current show are non-null.
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getCurrentShow() != null);
        CarModeActivity car = Robolectric.buildActivity(CarModeActivity.class).setup().get();
        String showName = SollavoDataStore.getInstance().getCurrentShow().getName();
        // Both labels are joined with a space and checked for either the show name or the station
        // name, because the screen may show either one there.
        host.await(() -> {
            String shown = ((TextView) car.findViewById(R.id.radio_show_name)).getText() + " "
                    + ((TextView) car.findViewById(R.id.radio_song_name)).getText();
            return shown.contains(showName) || shown.contains(SollavoDataStore.getInstance().getCurrentStationName());
        });

        // One button both starts and stops the stream. The first click must reach PLAYING; the
        // second must leave both PLAYING and LOADING, so a stream that is still buffering does not
        // count as stopped.
        car.findViewById(R.id.car_play_stop_button).performClick();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PLAYING);
        car.findViewById(R.id.car_play_stop_button).performClick();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() != PlaybackService.PlaybackState.PLAYING
                && PlaybackServiceHelper.getPlaybackState() != PlaybackService.PlaybackState.LOADING);

        // Closing only marks the activity as finishing; no lifecycle step is run afterwards.
        car.findViewById(R.id.close_car_mode).performClick();
        assertTrue(car.isFinishing());
    }

    @Test
    public void carModeOpenedAfterTheMainScreenShowsTheSongOnAirAtOnce() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.getClientFeatures(true);
        StationServerRule.await(() -> store.getClientFeatures() != null && store.getCurrentShow() != null
                && store.getPlayingSongs() != null);
        // The activity is built only after the songs on air are known, so the assertions below run
        // without a wait: the song must be shown at once.
        CarModeActivity car = Robolectric.buildActivity(CarModeActivity.class).setup().get();
        // Once songs are known, the show-name label holds the current song's title and the song
        // label holds the station name.
        assertEquals(store.getPlayingSongs().getCurrentSong().getTitle(),
                ((TextView) car.findViewById(R.id.radio_show_name)).getText().toString());
        assertEquals("Harbour FM", ((TextView) car.findViewById(R.id.radio_song_name)).getText().toString());
    }

    @Test
    public void carModeAskedToAutoplayWithNoShowYetOpensWithoutPlaying() {
        // No feature fetch is started in this test, so no show is known when autoplay is
        // requested. The state must stay INITIAL and the screen must stay open.
        Intent intent = new Intent().putExtra(CarModeActivity.AUTOPLAY, true);
        CarModeActivity car = Robolectric.buildActivity(CarModeActivity.class, intent).setup().get();
        assertFalse(car.isFinishing());
        assertEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
    }
}
