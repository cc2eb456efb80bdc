/*
 * Starts live playback through PlaybackServiceHelper under a ServiceHost, opens
 * SleepTimerActivity, sets a duration either from the list dialog or from the custom time picker,
 * starts the timer and moves the main looper's clock on to see whether playback drops back to
 * INITIAL. The setup order matters: client features are fetched and the current show awaited, then
 * playLive is called and PLAYING awaited, and only then is the activity built. wait() pairs each
 * clock jump with host.deliver(), and the host is destroyed after every test.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * JUnit creates a new instance for each test, so every test gets its own host.
     */
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);
    private SleepTimerActivity activity;

    @Before
    public void playLive() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        PlaybackServiceHelper.playLive(ApplicationProvider.<Context>getApplicationContext());
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PLAYING);
        activity = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
    }

    @After
    public void stopService() {
        host.destroy();
    }

    private String duration() {
        return ((TextView) activity.findViewById(R.id.sleep_timer_duration)).getText().toString();
    }

    private Dialog chooseFromList(int radioId) {
        activity.findViewById(R.id.sleep_timer_duration).performClick();
        // Idling the main looper lets the click's dialog fragment transaction run; without it
        // findFragmentByTag on the next line returns null.
        shadowOf(Looper.getMainLooper()).idle();
        // The duration dialog is found by its fragment tag "timer_duration", and the radio button
        // is looked up inside that dialog rather than in the activity.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timer_duration")).getDialog();
        dialog.findViewById(radioId).performClick();
        // The second idle lets the effects of the radio click run before the caller reads the
        // duration label.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The device's clock moves on by that much. */
    private void wait(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.deliver();
    }

    @Test
    public void listedDurationStopsPlaybackWhenItRunsOut() throws Exception {
        // With 15 minutes chosen, playback must still be going after 14 and must reach INITIAL by
        // 16, 14 plus 2.
        chooseFromList(R.id.radio_15);
        assertEquals("Stop after 15 minutes", duration());
        activity.findViewById(R.id.sleep_timer_start).performClick();
        host.deliver();
        // the jump of the clock outruns the stream's buffer, so it may be loading, but it goes on
        wait(Duration.ofMinutes(14));
        assertNotEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
        wait(Duration.ofMinutes(2));
        // The stop is awaited through the host rather than asserted, since it is observed through
        // the service's playback state.
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
    }

    @Test
    public void customDurationAndCancel() throws Exception {
        // Choosing the custom radio opens a second dialog, which is taken as the latest one shown.
        chooseFromList(R.id.radio_custom);
        Dialog custom = ShadowDialog.getLatestDialog();
        ((NumberPicker) custom.findViewById(R.id.npHours)).setValue(1);
        ((NumberPicker) custom.findViewById(R.id.npMinutes)).setValue(3);
        // With hours at 1, the expected 90 minutes leaves 30 for a minutes value of 3, so that
        // picker's value is not a plain minute count.
        custom.findViewById(R.id.time_dialog_positive).performClick();
        assertEquals("Stop after 90 minutes", duration());

        activity.findViewById(R.id.sleep_timer_start).performClick();
        // Cancel is pressed straight after start; 91 minutes outruns the 90 chosen, so playback
        // not being INITIAL afterwards shows the cancel took effect.
        activity.findViewById(R.id.sleep_timer_cancel).performClick();
        host.deliver();
        wait(Duration.ofMinutes(91));
        assertNotEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
    }
}
