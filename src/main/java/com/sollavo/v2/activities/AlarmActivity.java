/*
 * Shows the ringing alarm over the lock screen with the name of the current station, and turns the
 * alarm off through AlarmWakeUpManager when the user dismisses or snoozes it; either button then
 * closes the screen.
 */
package com.sollavo.v2.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.utils.AlarmWakeUpManager;

/**
 * The ringing wake-up alarm, over the lock screen: the station that plays, dismiss and snooze.
 */
public class AlarmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 added activity methods for showing over the lock screen and turning the screen
        // on; older releases need the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_alarm);
        ((TextView) findViewById(R.id.alarm_station)).setText(SollavoDataStore.getInstance().getCurrentStationName());
        findViewById(R.id.alarm_dismiss).setOnClickListener(v -> {
            AlarmWakeUpManager.getInstance().stopAlarm();
            finish();
        });
        findViewById(R.id.alarm_snooze).setOnClickListener(v -> {
            // The ringing is stopped before the snooze is requested, and the screen closes in both
            // cases.
            AlarmWakeUpManager.getInstance().stopAlarm();
            AlarmWakeUpManager.getInstance().snoozeAlarm(true);
            finish();
        });
    }
}
