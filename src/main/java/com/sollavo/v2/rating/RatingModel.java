/*
 * Decides when the rating prompt may appear and supplies its localized texts. State is one JSON
 * object in PreferenceSettings holding a show time in epoch milliseconds and a rated flag. The
 * first check only writes a show time three days ahead. Every later user response rewrites both
 * fields.
 */
package com.sollavo.v2.rating;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingModel {
    private static final String TIME_KEY = "appear_time";
    private static final String IS_RATE_KEY = "is_rate";

    /**
     * Calendar.add on DAY_OF_MONTH rolls across month ends, so three days after the 30th of a
     * 31-day month is the 2nd of the next month, at the same local wall-clock time.
     */
    private long getNextRateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        return calendar.getTimeInMillis();
    }

    /**
     * Replaces the whole stored object, so the old show time and flag are overwritten, never
     * merged.
     */
    private JSONObject updateRating(long showTime, boolean wasRate) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TIME_KEY, showTime);
        json.put(IS_RATE_KEY, wasRate);
        PreferenceSettings.getInstance().setRatingSettings(json);
        return json;
    }

    boolean canShowRatingDialog() {
        boolean result = false;
        try {
            JSONObject settings = PreferenceSettings.getInstance().getRatingSettings();
            // A missing object or a zero time means no schedule exists yet. It is created here and
            // false is returned, so the very first check never shows the dialog.
            if (settings == null || settings.optLong(TIME_KEY, 0) == 0) {
                updateRating(getNextRateTime(), false);
                return false;
            }
            // True only when the rated flag is false and now is at or past the stored time. If the
            // stored time is now plus three days, this stays false for the next 72 hours.
            result = !settings.optBoolean(IS_RATE_KEY) && (System.currentTimeMillis() >= settings.optLong(TIME_KEY));
        } catch (JSONException e) {
            Logger.logE("Rating. ", e);
        }
        return result;
    }

    public String getLaterButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_ask_later);
    }

    public String getNeverButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
    }

    public String getRateButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_rate_button);
    }

    public String getRatingMessage() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_message);
    }

    public String getRatingTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_title);
    }

    /**
     * Every outcome (later, never, rate, cancel) pushes the next show time three days ahead. Only
     * the flag differs between them.
     */
    void updateRating(boolean withUserRate) {
        try {
            updateRating(getNextRateTime(), withUserRate);
        } catch (JSONException e) {
            Logger.logE("Rating. ", e);
        }
    }
}
