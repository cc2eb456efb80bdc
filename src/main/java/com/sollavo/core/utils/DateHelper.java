package com.sollavo.core.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates of the server's data (ISO-8601) and their texts.
 */
public class DateHelper {

    /** Where a show stands against now. */
    public enum Tense {
        PAST, ONGOING, FUTURE
    }

    private static final String[] ISO_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"
    };

    /**
     * Parses an ISO-8601 date-time; one without an offset is local time.
     */
    public static Calendar calendar(String time) throws ParseException {
        if (time == null) {
            throw new ParseException("no date", 0);
        }
        for (String pattern : ISO_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(time));
                return calendar;
            } catch (ParseException e) {
                // the next pattern
            }
        }
        throw new ParseException("not an ISO-8601 date: " + time, 0);
    }

    /**
     * "x ago" for cal, or fallback when cal is unknown or older than maxAgeMs.
     */
    public static String relativeDate(Calendar cal, long minResolutionMs, int dateUtilsFlags, long maxAgeMs, String fallback) {
        long now = System.currentTimeMillis();
        if (cal == null || now - cal.getTimeInMillis() > maxAgeMs) {
            return fallback;
        }
        return DateUtils.getRelativeTimeSpanString(cal.getTimeInMillis(), now, minResolutionMs, dateUtilsFlags).toString();
    }

    /**
     * The date the player shows for an episode, e.g. 17/12/2026.
     */
    public static String getPlayerTime(Calendar cal) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(cal.getTime());
    }

    /**
     * Where the span from start to end stands against now; an unknown end counts as open.
     */
    public static Tense tense(Calendar start, Calendar end) {
        long now = System.currentTimeMillis();
        if (end != null && end.getTimeInMillis() < now) {
            return Tense.PAST;
        }
        if (start != null && start.getTimeInMillis() > now) {
            return Tense.FUTURE;
        }
        return Tense.ONGOING;
    }

    public static class Iso8601 {

        public static String fromCalendar(Calendar calendar) {
            SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERNS[1], Locale.US);
            format.setTimeZone(calendar.getTimeZone());
            return format.format(calendar.getTime());
        }

        public static Calendar getCalendar(String iso8601string) throws ParseException {
            return calendar(iso8601string);
        }
    }
}
