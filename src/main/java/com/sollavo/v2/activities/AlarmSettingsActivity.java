/*
 * Edits the wake-up alarm: a TimePicker for the time, a RepeatDialog for the weekdays and a
 * VolumeDialog for the volume, whose results come back through onGetDays and OnGetVolume. The
 * chosen days live in the days field, which starts from AlarmWakeUpManager's stored days and is
 * replaced by each dialog result; showDays renders them. Save first stores the current station as
 * the alarm's station and then passes the picker's hour, minute and days to setAlarm; remove
 * cancels the alarm. Both close the screen.
 */
package com.sollavo.v2.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.RepeatDialog;
import com.sollavo.v2.dialogs.VolumeDialog;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

/**
 * The wake-up alarm's settings: its time, repeat days and volume; saving schedules it with the
 * current station as the one it plays.
 */
public class AlarmSettingsActivity extends AppCompatActivity implements RepeatDialog.OnRepeatDaysListener,
        VolumeDialog.onSaveVolumeListener {

    private static final String REPEAT_TAG = "repeat";
    private static final String VOLUME_TAG = "volume";

    private TimePicker time;
    private TextView repeat;
    private TextView volume;
    /**
     * Calendar day-of-week numbers, used to index getShortWeekdays; an empty list means the alarm
     * rings once.
     */
    private ArrayList<Integer> days;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.alarm_settings_title);
        time = findViewById(R.id.alarm_time);
        repeat = findViewById(R.id.alarm_repeat);
        volume = findViewById(R.id.alarm_volume);
        days = AlarmWakeUpManager.getInstance().getDays();
        repeat.setOnClickListener(v -> new RepeatDialog().show(getSupportFragmentManager(), REPEAT_TAG));
        volume.setOnClickListener(v -> {
            VolumeDialog dialog = new VolumeDialog();
            Bundle args = new Bundle();
            // The dialog takes a percent; the stored volume is a music-stream step.
            int maxVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // E.g. a stored step of 7 with a maximum of 15 gives 7 * 100 / 15 = 46 percent, as the
            // integer division truncates.
            args.putInt(VolumeDialog.PERCENT, PreferenceSettings.getInstance().readAlarmVolume(this) * 100 / maxVolume);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), VOLUME_TAG);
        });
        findViewById(R.id.alarm_save).setOnClickListener(v -> {
            // The alarm's station is the one current at save time, not the one current when it
            // rings.
            PreferenceSettings.getInstance().setAlarmsStation(SollavoDataStore.getInstance().getCurrentStationId());
            AlarmWakeUpManager.getInstance().setAlarm(time.getHour(), time.getMinute(), days);
            finish();
        });
        findViewById(R.id.alarm_remove).setOnClickListener(v -> {
            AlarmWakeUpManager.getInstance().cancelAlarm();
            finish();
        });
        showDays();
    }

    @Override
    public void onGetDays(ArrayList<Integer> days) {
        // The dialog's list replaces the current one outright, and the repeat label is redrawn
        // from it.
        this.days = days;
        showDays();
    }

    @Override
    public void OnGetVolume(int percent) {
        // Only the label changes here; this method writes no stored volume.
        volume.setText(getString(R.string.alarm_volume_value, percent));
    }

    /** The repeat days by their short names, or "once". */
    private void showDays() {
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder text = new StringBuilder();
        // Each value must be a valid index of the names array, which holds Calendar's SUNDAY to
        // SATURDAY at 1 to 7; e.g. days [2, 4] give "Mon, Wed" in an English locale.
        for (Integer day : days) {
            text.append(text.length() > 0 ? ", " : "").append(names[day]);
        }
        repeat.setText(text.length() > 0 ? text.toString() : getString(R.string.alarm_once));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes the screen, dropping unsaved changes.
        finish();
        return true;
    }
}
