/*
 * Drives the alarm settings screen through its views and dialog fragments. The first test sets the
 * time, picks a repeat day and a volume through their dialogs, then saves, and checks the
 * AlarmManager's next alarm clock and the stored volume and station. The second test shows a
 * VolumeDialog with a percent argument and checks how it sets its seek bar. The dialog helper
 * idles the main looper first, because a fragment shown with show() is only added when its
 * transaction runs.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.VolumeDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    private static Dialog dialog(AlarmSettingsActivity activity, String tag) {
        // Without idling, the fragment transaction has not run, findFragmentByTag returns null and
        // the cast call throws a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void timeDaysAndVolumeScheduleTheAlarm() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        // The alarm stores the current station when saved, so the test waits until the server's
        // answer has set one.
        StationServerRule.await(() -> SollavoDataStore.getInstance().getCurrentStationId() != null);
        AlarmSettingsActivity activity = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        TimePicker time = activity.findViewById(R.id.alarm_time);
        // Together with the minute below this gives 6:45, which the ring time is checked against
        // after saving.
        time.setHour(6);
        time.setMinute(45);

        activity.findViewById(R.id.alarm_repeat).performClick();
        Dialog repeat = dialog(activity, "repeat");
        // Wednesday is the fourth row, Sunday first
        ((ListView) repeat.findViewById(R.id.days_repeat_holder)).setItemChecked(3, true);
        // The positive button confirms the checked day; without it the selection is not applied.
        repeat.findViewById(R.id.repeat_dialog_positive).performClick();

        activity.findViewById(R.id.alarm_volume).performClick();
        Dialog volume = dialog(activity, "volume");
        ((SeekBar) volume.findViewById(R.id.volumeSeekBar)).setProgress(5);
        volume.findViewById(R.id.volume_dialog_positive).performClick();
        assertEquals(5, PreferenceSettings.getInstance().readAlarmVolume(activity));
        // Reopening the dialog checks that it starts from the stored volume rather than a default.
        activity.findViewById(R.id.alarm_volume).performClick();
        assertEquals(5, ((SeekBar) dialog(activity, "volume").findViewById(R.id.volumeSeekBar)).getProgress());

        activity.findViewById(R.id.alarm_save).performClick();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Calendar ring = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the day and time checks compare
        // local fields; the date itself is not checked, only the weekday.
        ring.setTimeInMillis(alarms.getNextAlarmClock().getTriggerTime());
        assertEquals(Calendar.WEDNESDAY, ring.get(Calendar.DAY_OF_WEEK));
        assertEquals(6, ring.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, ring.get(Calendar.MINUTE));
        // "5001" is the station id the server reported as current, which saving stores as the
        // alarm's station.
        assertEquals("5001", PreferenceSettings.getInstance().getAlarmsStation());
    }

    @Test
    public void theVolumeDialogSetsItsBarFromAPercent() {
        AlarmSettingsActivity activity = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        VolumeDialog volume = new VolumeDialog();
        Bundle args = new Bundle();
        // The percent is the only argument; the dialog converts it to steps of the music stream.
        args.putInt(VolumeDialog.PERCENT, 50);
        volume.setArguments(args);
        volume.show(activity.getSupportFragmentManager(), "half");
        SeekBar bar = dialog(activity, "half").findViewById(R.id.volumeSeekBar);
        // half of the music stream's 15 steps
        assertEquals(15, bar.getMax());
        // 50% of 15 is 7.5, and the expected progress of 8 means the conversion rounds that up.
        assertEquals(8, bar.getProgress());
    }
}
