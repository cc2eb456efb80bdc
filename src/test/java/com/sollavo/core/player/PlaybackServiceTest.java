/*
 * Robolectric tests of PlaybackService playing the live stream and reacting to its controls. Setup
 * registers a receiver that records every playback state the service broadcasts into states, then
 * waits until the client features and the current show are loaded. playLive starts the live stream
 * through PlaybackServiceHelper and waits for PLAYING. Tests drive the service through the helper,
 * notification actions, media-button and volume intents, the audio-focus listener, the sleep
 * timer, the station switcher or direct calls, and check state(), states, the media session, the
 * foreground notification and the events the station server received. The ServiceHost destroys the
 * service after each test.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import android.view.KeyEvent;
import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    private final Context context = ApplicationProvider.getApplicationContext();
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);

    /** The states the service broadcast to the app. */
    private final List<Object> states = new ArrayList<>();

    @Before
    public void loadStation() throws Exception {
        // The receiver is registered before anything plays so the first broadcast states are also
        // collected; RECEIVER_NOT_EXPORTED limits it to broadcasts from the app itself.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Entries come in broadcast order and are null for a broadcast that lacks the
                // extra.
                states.add(intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        SollavoDataStore.getInstance().getClientFeatures(true);
        // Live playback plays the current show, and tests compare titles with it, so both the
        // features and the show must be loaded first.
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getCurrentShow() != null);
    }

    @After
    public void stopService() {
        host.destroy();
    }

    private PlaybackService.PlaybackState state() {
        // Reads through host.service(), so it needs a running service; playLive checks service()
        // for null before calling it.
        return host.service().getPlaybackState();
    }

    private void playLive() throws InterruptedException {
        PlaybackServiceHelper.playLive(context);
        host.await(() -> host.service() != null && state() == PlaybackService.PlaybackState.PLAYING);
    }

    @Test
    public void liveRadioPlaysAndTellsTheApp() throws Exception {
        playLive();
        long first = host.service().getPosition();
        // A live position that grows by more than 500 ms shows audio is really advancing, not only
        // that the state says PLAYING.
        host.await(() -> host.service().getPosition() > first + 500);
        assertTrue(states.contains(PlaybackService.PlaybackState.PLAYING));

        // A controller built from the service's session token sees the session state and metadata
        // as other apps would.
        MediaControllerCompat controller = new MediaControllerCompat(context, host.service().getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        String showName = SollavoDataStore.getInstance().getCurrentShow().getName();
        assertEquals(showName, controller.getMetadata().getDescription().getTitle().toString());
        // Robolectric records the last notification passed to startForeground; its title must be
        // the current show's name.
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals(showName, notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void liveWithPrerollPlaysAsThePlayedShow() throws Exception {
        playLive();
        // Even with a preroll, the played show must end up as the station's current show.
        PlaybackServiceHelper.playLive(context, new PrerollModel(new JSONObject()));
        host.await(() -> state() == PlaybackService.PlaybackState.PLAYING);
        assertEquals(SollavoDataStore.getInstance().getCurrentShow(), PlaybackDataStore.getInstance().getPlayedShow());
    }

    private Notification.Action notificationAction(String title) {
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        // Returns the first action with a matching title, or null while no notification or no
        // actions are shown, which is what the wait in pressNotificationAction relies on.
        for (int i = 0; notification != null && notification.actions != null && i < notification.actions.length; i++) {
            // contentEquals compares the title, which is a CharSequence, by its characters.
            if (title.contentEquals(notification.actions[i].title)) {
                return notification.actions[i];
            }
        }
        return null;
    }

    /** Taps the notification's button once the notification offers it. */
    private void pressNotificationAction(String title) throws Exception {
        host.await(() -> notificationAction(title) != null);
        // The wait keeps only a boolean, so the action is looked up again and its PendingIntent is
        // sent as a tap would send it.
        notificationAction(title).actionIntent.send();
    }

    @Test
    public void notificationActionsPauseResumeAndStop() throws Exception {
        playLive();
        pressNotificationAction("pause");
        host.await(() -> state() == PlaybackService.PlaybackState.PAUSED);
        pressNotificationAction("play");
        host.await(() -> state() == PlaybackService.PlaybackState.PLAYING);
        pressNotificationAction("stop");
        host.await(() -> state() == PlaybackService.PlaybackState.INITIAL);
    }

    private void pressMediaButton(int keyCode) {
        // Only a key-down event is sent, in an ACTION_MEDIA_BUTTON intent addressed directly to
        // the service.
        context.startService(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context, PlaybackService.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    @Test
    public void mediaButtonsPauseResumeAndStop() throws Exception {
        playLive();
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        host.await(() -> state() == PlaybackService.PlaybackState.PAUSED);
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        host.await(() -> state() == PlaybackService.PlaybackState.PLAYING);
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        host.await(() -> state() == PlaybackService.PlaybackState.INITIAL);
    }

    private void send(String action, float volume) {
        // Mute and unmute also carry the volume extra, with 0, which the volume test expects not
        // to become the volume.
        context.startService(new Intent(context, PlaybackService.class).setAction(action)
                .putExtra(PlaybackService.VOLUME_KEY, volume));
    }

    @Test
    public void volumeSetMuteAndUnmute() throws Exception {
        playLive();
        send(PlaybackService.ACTION_VOLUME_SET, 0.5f);
        // The exact float comparison works because 0.5f is exactly representable in binary.
        host.await(() -> host.service().getVolume() == 0.5f);
        send(PlaybackService.ACTION_MUTE, 0);
        // Muting is accepted as any volume below 0.01 rather than exactly zero.
        host.await(() -> host.service().getVolume() < 0.01f);
        send(PlaybackService.ACTION_UNMUTE, 0);
        // Unmuting must bring back the 0.5 set before the mute, so the service keeps the volume it
        // had.
        host.await(() -> host.service().getVolume() == 0.5f);
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() throws Exception {
        playLive();
        // The shadow AudioManager keeps the last focus request the service made; calling its
        // listener directly acts as the system taking focus away and giving it back.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.await(() -> state() == PlaybackService.PlaybackState.PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.await(() -> state() == PlaybackService.PlaybackState.PLAYING);
    }

    @Test
    public void sleepTimerStopsPlaybackAndCanBeCancelled() throws Exception {
        playLive();
        PlaybackServiceHelper.startSleepTimer(context, 1000);
        // The 1000 ms timer is cancelled at once; waiting 2000 ms, twice the timer, and still
        // being PLAYING shows it never fired.
        PlaybackServiceHelper.stopSleepTimer(context);
        long start = SystemClock.elapsedRealtime();
        host.await(() -> SystemClock.elapsedRealtime() > start + 2000);
        assertEquals(PlaybackService.PlaybackState.PLAYING, state());

        PlaybackServiceHelper.startSleepTimer(context, 1000);
        // Left running, the same timer must stop playback back to INITIAL.
        host.await(() -> state() == PlaybackService.PlaybackState.INITIAL);
    }

    @Test
    public void eventsReachTheServer() throws Exception {
        // Counting first means eventTypes only looks at events this test caused.
        int before = station.server().getEvents().size();
        playLive();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Raising the music stream by two steps must reach the server as a volumeChanged
        // recordEvent.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 2, 0);
        host.await(() -> eventTypes(before).contains("recordEvent:volumeChanged"));
        PlaybackServiceHelper.stop(context);
        host.await(() -> {
            List<String> all = eventTypes(before);
            // Stopping must add an onPlay, an onEnd and a log recordEvent to the events since the
            // count taken first.
            return all.contains("onPlay:") && all.contains("onEnd:") && all.contains("recordEvent:log");
        });
    }

    /** type:event of each event the server got since the first ones. */
    private List<String> eventTypes(int from) {
        List<String> types = new ArrayList<>();
        List<JSONObject> events = station.server().getEvents();
        for (JSONObject event : events.subList(from, events.size())) {
            // optString gives an empty string for a missing key, so an event without an event
            // argument reads as just its type and a colon, as in onPlay:.
            types.add(event.optString("type") + ":" + event.optJSONObject("args").optString("event"));
        }
        return types;
    }

    @Test
    public void stationSwitcherSwitchesToTheOtherStationsLiveStream() throws Exception {
        playLive();
        StationSwitcher switcher = StationSwitcher.getInstance(null);
        // When the switch is done the listener starts live playback again, so the service moves to
        // the new station's stream.
        switcher.setOnStationSwitchedListener(() -> PlaybackServiceHelper.playLive(context));
        switcher.playSelectedStation("5002");
        // The wait needs the station id, a played show whose stream URL ends with that station's
        // live file, and PLAYING; index 1 then places station 5002 second in the station list.
        host.await(() -> "5002".equals(SollavoDataStore.getInstance().getCurrentStationId())
                && PlaybackDataStore.getInstance().getPlayedShow() != null
                && PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl().endsWith("/live-5002.wav")
                && state() == PlaybackService.PlaybackState.PLAYING);
        assertEquals(1, SollavoDataStore.getInstance().getCurrentStationIndex());
    }

    @Test
    public void unreachableLiveStreamIsRetriedUntilItAnswers() throws Exception {
        // With the server stopped the first connection fails, so the service has to retry.
        station.stop();
        PlaybackServiceHelper.playLive(context);
        // while a reconnect is pending the error shows as loading
        host.await(() -> host.service() != null && state() == PlaybackService.PlaybackState.LOADING);
        // Once the server is back, a retry must succeed and reach PLAYING.
        station.restart();
        host.await(() -> state() == PlaybackService.PlaybackState.PLAYING);
    }

    /** The player tells the service that the stream failed. */
    private void streamFails() {
        // Calls the service's player callback directly with ERROR and a null first argument.
        host.service().onStateChanged(null, PlayerWrapper.State.ERROR, "stream failed");
    }

    @Test
    public void tritonStreamThatKeepsFailingIsGivenUpAfterTheRetries() throws Exception {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // The features are rebuilt from their own JSON with tritonSupported added and set back on
        // the same object, so the service sees Triton support; after two failures the test expects
        // the should-stop flag set.
        features.setJSONObject(new JSONObject(features.toString()).put("tritonSupported", true));
        playLive();
        streamFails();
        streamFails();
        assertTrue(host.service().getShouldStopFlag());
    }

    @Test
    public void destroyedServiceDoesNotReconnect() throws Exception {
        playLive();
        streamFails();
        // The reference is kept because host.service() cannot reach the service after destroy.
        PlaybackService destroyed = host.service();
        host.destroy();
        long start = SystemClock.elapsedRealtime();
        // the reconnect was due after 3 s
        host.await(() -> SystemClock.elapsedRealtime() > start + 4000);
        // After 4 s of device time, past the reconnect, the destroyed service's player must still
        // be uninitialized.
        assertFalse(destroyed.isPlayerInitialized());
    }

    @Test
    public void unreachableEpisodeReportsError() throws Exception {
        // The episode points at a media path on the server that serves no file, so the service
        // must broadcast ERROR.
        ShowModel episode = new ShowModel(new JSONObject().put("name", "Gone")
                .put("streamUrl", station.server().getBaseUrl() + "/media/gone.wav"));
        PlaybackServiceHelper.play(context, episode);
        host.await(() -> states.contains(PlaybackService.PlaybackState.ERROR));
    }
}
