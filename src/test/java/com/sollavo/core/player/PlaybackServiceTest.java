package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    private final Context context = ApplicationProvider.getApplicationContext();
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);

    @Before
    public void loadStation() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getCurrentShow() != null);
    }

    @After
    public void stopService() {
        host.destroy();
    }

    @Test
    public void liveRadioPlays() throws Exception {
        PlaybackServiceHelper.playLive(context);
        host.await(() -> host.service() != null && host.service().getPlaybackState() == PlaybackService.PlaybackState.PLAYING);
        long first = host.service().getPosition();
        host.await(() -> host.service().getPosition() > first + 500);
        assertTrue(PlaybackServiceHelper.isPlaying());
    }
}
