/*
 * Builds the broadcast intent for one reminder alarm, aimed at AlarmReceiver and carrying the
 * reminder identifier and its alarm time as string extras, and compares two such intents by those
 * two values.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmIntent extends Intent {

    public static final String ALARM_JSON_KEY = "REMINDER_JSON_KEY";
    public static final String ALARM_TIME_KEY = "REMINDER_TIME_KEY";

    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";
    public static final String IDENTIFIER_KEY = "IDENTIFER_KEY";


    /**
     * The identifier goes under ALARM_JSON_KEY and the time under ALARM_TIME_KEY, and filterEquals
     * reads both back.
     */
    public AlarmIntent(Context context, String identifier, String alarmTime) {
        super(context, AlarmReceiver.class);
        putExtra(ALARM_JSON_KEY, identifier);
        putExtra(ALARM_TIME_KEY, alarmTime);
    }

    @Override
    public boolean filterEquals(Intent other) {
        Log.d("BJ", "into filterEquals");
        boolean ret = false;
        // Only another AlarmIntent can match, so a plain Intent with the same extras gives false.
        // All four values must be non-null, so a missing extra on either side also gives false.
        if(other.getClass() == this.getClass()) {
            String otherIdentifier = other.getStringExtra(ALARM_JSON_KEY);
            String otherAlarmTime = other.getStringExtra(ALARM_TIME_KEY);
            String identifier = this.getStringExtra(ALARM_JSON_KEY);
            String alarmTime = this.getStringExtra(ALARM_TIME_KEY);
            if(identifier != null && otherIdentifier != null && alarmTime != null && otherAlarmTime != null)
                ret = identifier.equals(otherIdentifier) && alarmTime.equals(otherAlarmTime);
        }
        Log.d("BJ", "filterEquals isEqual=" + ret );
        return ret;
    }
}
