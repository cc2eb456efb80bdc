/*
 * Tests RecordVoiceActivity's shout-out recorder: the record button's states, the header clock,
 * the waveform, trimming between two markers, playback, upload and the permission rationale.
 * Before each test ShadowAudioRecord gets a source that produces a 440 Hz tone paced by
 * SystemClock, and ShadowMediaPlayer reports a WAV's duration from the file's size. Time moves
 * through run(), which idles the main looper in 100 ms steps; results are read from the button
 * state, the header text, the shoutout .pcm and .wav files in the files dir, the visualizer's
 * private amplitude list and the events the station server recorded.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.bralevio.v2.rc.R;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.VisualizerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordVoiceActivityTest {

    /**
     * Samples per second; at 16-bit mono a second of audio is RATE * 2 = 88200 bytes, the figure
     * the length, duration and header checks divide by.
     */
    private static final int RATE = 44100;
    /**
     * open(true) grants all three together; the denial test later marks each for a rationale.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * Set by open() and used by every helper that clicks or reads a view.
     */
    private RecordVoiceActivity page;

    /**
     * The microphone, as the host gives it: a tone, as the device's clock runs; reads after a
     * stop start afresh.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * -1 means no read has happened yet; delivered counts the samples handed out, on the same
         * scale as the clock's sample position.
         */
        private long lastReadMs = -1;
        private long delivered;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            long now = SystemClock.uptimeMillis();
            // On the first read, or after a gap over 500 ms such as a pause, delivered jumps to
            // the clock's current sample position, so time without reads builds no backlog; at
            // 2000 ms it becomes 88200.
            if (lastReadMs < 0 || now - lastReadMs > 500) {
                delivered = now * RATE / 1000;
            }
            lastReadMs = now;
            // Only the samples the clock has reached since the last delivery, capped at size / 2
            // shorts; 100 ms after a jump gives 4410 samples, 8820 bytes.
            int samples = (int) Math.min(now * RATE / 1000 - delivered, size / 2);
            // Nothing due yet: a short sleep keeps the reading loop from spinning, and 0 bytes are
            // returned; an interrupt is re-flagged on the thread.
            if (samples <= 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            for (int i = 0; i < samples; i++) {
                // Amplitude 8000 of 32767, written low byte first.
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (delivered + i) / RATE));
                data[offset + 2 * i] = (byte) v;
                data[offset + 2 * i + 1] = (byte) (v >> 8);
            }
            delivered += samples;
            // The count returned is in bytes, two per sample.
            return samples * 2;
        }
    }

    @Before
    public void hostAudio() {
        ShadowAudioRecord.setSource(new Microphone());
        // the device's player knows a WAV's duration from its size
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) ((file(".wav").length() - 44) * 1000 / (RATE * 2)), 0));
    }

    private static File file(String extension) {
        return new File(ApplicationProvider.getApplicationContext().getFilesDir(), "shoutout" + extension);
    }

    private RecordVoiceActivity open(boolean granted) {
        // Without the grant, the record button leads to a permission request instead of recording.
        if (granted) {
            shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(PERMISSIONS);
        }
        page = Robolectric.buildActivity(RecordVoiceActivity.class).setup().get();
        return page;
    }

    /** Lets the device's clock run, in steps the recorder keeps up with. */
    private static void run(long ms) throws InterruptedException {
        // Each 100 ms step advances the device clock, and the 10 ms real sleep lets the recording
        // thread read the range that just opened; the final idle runs tasks due at the end.
        // run(1000) takes ten steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecordButton.RecordState state() {
        return page.getButtonState();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private int bars() throws Exception {
        // Pending main-thread work runs first, so the count includes the amplitudes already posted
        // to the view.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is private, so reflection reads its size; more entries mean the waveform grew.
        Field amplitudes = VisualizerView.class.getDeclaredField("amplitudes");
        amplitudes.setAccessible(true);
        return ((List<?>) amplitudes.get(page.findViewById(R.id.visualizer))).size();
    }

    /** Records two seconds and pauses. */
    private void recordTwoSeconds() throws InterruptedException {
        click(R.id.record_button);
        run(2000);
        click(R.id.record_button);
    }

    @Test
    public void recordingPausesResumesAndStopsAtTheLimit() throws Exception {
        open(true);
        click(R.id.record_button);
        run(1000);
        int oneSecond = bars();
        run(1000);
        assertEquals(RecordButton.RecordState.RECORDING, state());
        // While recording the header shows the time elapsed; when paused it shows position over
        // total.
        assertEquals("00:02", text(R.id.record_header_time));
        assertTrue(bars() > oneSecond);

        click(R.id.record_button);
        assertEquals(RecordButton.RecordState.RECORD_PAUSED, state());
        long paused = file(".pcm").length();
        int pausedBars = bars();
        run(1000);
        // A pause writes nothing to the .pcm file, however long it lasts.
        assertEquals(paused, file(".pcm").length());
        assertEquals("00:00 / 00:02", text(R.id.record_header_time));

        click(R.id.record_button);
        run(1000);
        assertEquals(RecordButton.RecordState.RECORDING, state());
        assertEquals("00:03", text(R.id.record_header_time));
        assertTrue(bars() > pausedBars);
        // the clock counts to 31 s and the next tick pauses: 2 s before the pause, 30 s after it
        run(30_000);
        assertEquals(RecordButton.RecordState.RECORD_PAUSED, state());
        long limit = file(".pcm").length();
        // Bytes over RATE * 2 give seconds: 32, within 0.3 s since reads land in 100 ms steps.
        assertEquals(32.0, limit / (RATE * 2.0), 0.3);
        run(1000);
        // Past the limit the file stops growing.
        assertEquals(limit, file(".pcm").length());
    }

    @Test
    public void aCallPausesTheRecordingAndItsEndResumesIt() throws Exception {
        open(true);
        click(R.id.record_button);
        run(1000);
        ShadowAudioManager audio = shadowOf((AudioManager) page.getSystemService(Context.AUDIO_SERVICE));
        // The listener the recorder handed over with its last focus request.
        AudioManager.OnAudioFocusChangeListener recorder = audio.getLastAudioFocusRequest().listener;
        recorder.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss, as during a call, pauses the recording.
        assertEquals(RecordButton.RecordState.RECORD_PAUSED, state());
        // the system gives the focus back only to a request that still waits for it
        assertNull(audio.getLastAbandonedAudioFocusListener());
        recorder.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The focus coming back resumes it, and a pause by the button then abandons the focus for
        // this same listener.
        assertEquals(RecordButton.RecordState.RECORDING, state());
        click(R.id.record_button);
        assertEquals(recorder, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void theRecordingPlaysBackAndStops() throws Exception {
        open(true);
        recordTwoSeconds();
        click(R.id.play_revert_recorded);
        // Playing turns the label to Stop; one second later the header reads 00:01 of 00:02.
        assertEquals("Stop", text(R.id.play_revert_record));
        run(1000);
        assertEquals("00:01 / 00:02", text(R.id.record_header_time));

        click(R.id.play_revert_recorded);
        // Stopping turns it back to Play and the position stays where it stopped.
        assertEquals("Play", text(R.id.play_revert_record));
        run(1000);
        assertEquals("00:01 / 00:02", text(R.id.record_header_time));
    }

    private static void drag(EditMarkerView marker, float fromX, float toX) {
        // Down, move and up, in that order and with rising event times, as a drag arrives at the
        // marker.
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void trimmingKeepsThePartBetweenTheMarkers() throws Exception {
        open(true);
        recordTwoSeconds();
        long recorded = file(".pcm").length();
        click(R.id.cut_apply_record);
        assertEquals(RecordButton.RecordState.PAUSED_EDIT, state());

        // the middle half of the waveform: from a quarter of its width to three quarters
        int width = page.findViewById(R.id.visualizer).getWidth();
        EditMarkerView left = page.findViewById(R.id.left_cuter);
        EditMarkerView right = page.findViewById(R.id.right_cuter);
        drag(left, left.getX(), width / 4f);
        // A marker's x is its left edge, so the right one is placed its own width before three
        // quarters of the waveform.
        drag(right, right.getX(), width * 3 / 4f - right.getWidth());
        // the cut plays, and its player is let go when it has played
        click(R.id.record_button);
        // Playing the cut returns the state to PAUSED_EDIT when it ends.
        StationServerRule.await(() -> state() == RecordButton.RecordState.PAUSED_EDIT);
        Field presenter = RecordVoiceActivity.class.getDeclaredField("voicePresenter");
        presenter.setAccessible(true);
        Field track = RecordVoicePresenter.class.getDeclaredField("audioTrack");
        track.setAccessible(true);
        // Reflection reads the presenter's private track; STATE_UNINITIALIZED shows it was
        // released once the cut had played.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) track.get(presenter.get(page))).getState());
        // Applying the trim returns to RECORD_PAUSED with the WAV rewritten.
        click(R.id.cut_apply_record);

        assertEquals(RecordButton.RecordState.RECORD_PAUSED, state());
        // one header, for the trimmed samples: 44.1 kHz mono 16-bit
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file(".wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets of the 44-byte WAV header: 4 holds the file size minus 8, 24 the sample rate, 28
        // the byte rate and 40 the data size, the file size minus 44.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(RATE, wav.getInt(24));
        assertEquals(RATE * 2, wav.getInt(28));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        // Half the recorded bytes are kept, within 4 bytes of rounding at the marker edges.
        assertEquals(recorded / 2, wav.getInt(40), 4);
        assertEquals("00:00 / 00:01", text(R.id.record_header_time));
    }

    private void send(String message) {
        // The send button opens the message dialog; the text is typed in and confirmed, and the
        // idle lets the confirmation's work start.
        click(R.id.sendRecordButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message_to_send)).setText(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendingUploadsTheMp3WithTheMessageAndStartsAgain() throws Exception {
        open(true);
        recordTwoSeconds();
        send("Happy birthday, Ann!");
        // A successful upload returns the recorder to INITIAL; the wait covers the conversion and
        // the request.
        StationServerRule.await(() -> state() == RecordButton.RecordState.INITIAL);

        // The upload is the first event the server recorded.
        JSONObject upload = station.server().getEvents().get(0);
        assertEquals("upload", upload.getString("type"));
        JSONObject form = upload.getJSONObject("args");
        assertEquals("Happy birthday, Ann!", form.getString("title"));
        assertEquals("shoutout", form.getString("type"));
        assertEquals("audio/mpeg", form.getJSONObject("file").getString("contentType"));
        byte[] mp3 = Base64.getDecoder().decode(form.getJSONObject("file").getString("base64"));
        // an MPEG audio frame, 64 kbit/s for two seconds
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
        // 64 kbit/s is 8000 bytes a second, so two seconds give about 16000 bytes, give or take
        // 1500.
        assertEquals(16_000, mp3.length, 1_500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.default_record_holder).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.wave_scale_holder).getVisibility());
        // After sending, the default holder shows again, the waveform hides and the .wav file is
        // gone.
        assertFalse(file(".wav").exists());
    }

    @Test
    public void aFailedUploadSaysSoAndKeepsTheRecording() throws Exception {
        open(true);
        recordTwoSeconds();
        // With the server stopped, the upload fails.
        station.stop();
        send("Hello");
        StationServerRule.await(() -> state() == RecordButton.RecordState.RECORD_PAUSED);

        assertEquals(page.getString(R.string.shoutout_upload_failed), ShadowToast.getTextOfLatestToast());
        // The recording survives the failure: the WAV still holds over a second of audio and the
        // send button stays visible.
        assertTrue(file(".wav").length() > RATE * 2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.sendRecordButton).getVisibility());
    }

    @Test
    public void deniedPermissionsGetTheRationaleAndNoRecording() throws Exception {
        open(false);
        click(R.id.record_button);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // The denial is handed back under the code of the request the first click made.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // once denied, Android has the app explain why it asks
        for (String permission : PERMISSIONS) {
            shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // With a rationale due for each permission, the second click shows the explanation dialog
        // instead of asking again.
        click(R.id.record_button);

        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertEquals(page.getString(R.string.shoutout_rationale_message),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        assertEquals(RecordButton.RecordState.INITIAL, state());
        // No recording starts, so the state stays INITIAL and no .pcm file is written.
        assertFalse(file(".pcm").exists());
    }
}
