package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmWakeUpManagerTest {

    /** Monday 2026-12-14 at that time. */
    private static long monday(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, 14, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void nextRingIsTheNextListedDayOrTheNextDayOnce() {
        ArrayList<Integer> mondays = new ArrayList<>(List.of(Calendar.MONDAY));
        ArrayList<Integer> once = new ArrayList<>();
        // before the time on the day itself: today
        assertEquals(monday(7, 30), AlarmWakeUpManager.nextRing(7, 30, mondays, monday(6, 0)));
        // just rung: a week later for a repeating alarm, tomorrow for a one-time one
        long week = 7L * 24 * 3600 * 1000;
        long day = 24L * 3600 * 1000;
        assertEquals(monday(7, 30) + week, AlarmWakeUpManager.nextRing(7, 30, mondays, monday(7, 30)));
        assertEquals(monday(7, 30) + day, AlarmWakeUpManager.nextRing(7, 30, once, monday(7, 31)));
    }
}
