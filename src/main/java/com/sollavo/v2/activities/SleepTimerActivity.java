/*
 * Keeps the chosen list item's view id and its duration in milliseconds as a pair. Tapping the
 * duration opens TimerDurationDialog with the current item. Its answer comes back through
 * onGetItem, and a custom answer goes through SleepTimerDialog's callback, which sets the pair and
 * redraws the duration. Start hands durationMs to PlaybackServiceHelper, and cancel stops the
 * timer there; both write the status line.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralevio.v2.rc.R;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.dialogs.SleepTimerDialog;
import com.sollavo.v2.dialogs.TimerDurationDialog;

import java.util.concurrent.TimeUnit;

/**
 * The sleep timer: a duration from the list (or a custom one) stops playback when it runs out;
 * cancel stops the timer.
 */
public class SleepTimerActivity extends AppCompatActivity implements TimerDurationDialog.OnGetItemListener {

    private static final String DURATION_TAG = "timer_duration";

    /**
     * The defaults pair the 30 minute item with its duration. onGetItem always updates the two
     * together.
     */
    private int selectedItem = R.id.radio_30;
    /**
     * 30 minutes is 1,800,000 ms.
     */
    private long durationMs = TimeUnit.MINUTES.toMillis(30);
    private TextView duration;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sleep_timer_title);
        duration = findViewById(R.id.sleep_timer_duration);
        status = findViewById(R.id.sleep_timer_status);
        duration.setOnClickListener(v -> chooseDuration());
        findViewById(R.id.sleep_timer_start).setOnClickListener(v -> {
            // Sends whatever duration is chosen at tap time. The status shows it in whole minutes.
            PlaybackServiceHelper.startSleepTimer(this, durationMs);
            status.setText(getString(R.string.sleep_timer_running, minutes(durationMs)));
        });
        findViewById(R.id.sleep_timer_cancel).setOnClickListener(v -> {
            PlaybackServiceHelper.stopSleepTimer(this);
            status.setText(R.string.sleep_timer_off);
        });
        // Shows the default 30 minutes before any choice is made.
        showDuration();
    }

    private void chooseDuration() {
        TimerDurationDialog dialog = new TimerDurationDialog();
        Bundle args = new Bundle();
        // Passes the current selection to the dialog under the same key that serves as the
        // fragment tag.
        args.putInt(DURATION_TAG, selectedItem);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), DURATION_TAG);
    }

    /** A duration of the list, or the custom one chosen in hours and minutes. */
    @Override
    public void onGetItem(int viewId) {
        if (viewId == R.id.radio_custom) {
            // For a custom time, the pair changes only in onTimeSelected. Cancelling leaves the
            // earlier choice as it was.
            new SleepTimerDialog(this, new SleepTimerDialog.OnTimeSelectedListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onTimeSelected(long time) {
                    selectedItem = viewId;
                    durationMs = time;
                    showDuration();
                }
            }).start();
            // Stops listMinutes from overwriting the custom duration, which arrives later through
            // the callback.
            return;
        }
        selectedItem = viewId;
        // For example, radio_90 gives 90 minutes, which is 5,400,000 ms.
        durationMs = TimeUnit.MINUTES.toMillis(listMinutes(viewId));
        showDuration();
    }

    private static int listMinutes(int viewId) {
        if (viewId == R.id.radio_15) {
            return 15;
        } else if (viewId == R.id.radio_45) {
            return 45;
        } else if (viewId == R.id.radio_60) {
            return 60;
        } else if (viewId == R.id.radio_90) {
            return 90;
        } else if (viewId == R.id.radio_120) {
            return 120;
        }
        // Any other id, radio_30 included, falls back to 30 minutes.
        return 30;
    }

    private static long minutes(long ms) {
        // Truncates the value, so 5,400,000 ms gives 90 and 119,999 ms gives 1.
        return TimeUnit.MILLISECONDS.toMinutes(ms);
    }

    private void showDuration() {
        duration.setText(getString(R.string.sleep_timer_duration, minutes(durationMs)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
