/*
 * Holds one show parsed from JSON. setJSONObject copies each key into a field: missing texts
 * become null, missing flags become false, and a nested getInTouch object becomes its own model.
 * The live and endless setters write the new value into the inherited _json as well as into the
 * field. getTense turns the start and end texts into calendars, drops any that will not parse, and
 * leaves the verdict to DateHelper. Equality and hashing rest on the show id, stream URL and start
 * time.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Objects;

/**
 * A show: live or on demand, with its stream, times and contact details.
 */
public class ShowModel extends Model {

    /**
     * Rebuilds shows from a parcel through the protected parcel constructor.
     */
    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel parcel) {
            return new ShowModel(parcel);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };

    private static final String SHOW_ID_KEY = "showID";
    private static final String NAME_KEY = "name";
    private static final String SUMMARY_KEY = "summary";
    private static final String DESCRIPTION_KEY = "description";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String STREAM_URL_KEY = "streamUrl";
    private static final String LAW_STREAM_URL_KEY = "lawStreamUrl";
    private static final String PREROLL_URL_KEY = "prerollUrl";
    private static final String IS_LIVE_KEY = "isLive";
    private static final String ENDLESS_KEY = "endless";
    private static final String PARENT_TAG_KEY = "parentTag";
    private static final String PREMIUM_KEY = "premium";
    private static final String START_TIME_KEY = "startTime";
    private static final String END_TIME_KEY = "endTime";
    private static final String GET_IN_TOUCH_KEY = "getInTouch";

    private String showID;
    private String name;
    private String summary;
    private String description;
    private String imageUrl;
    private String streamUrl;
    private String lawStreamUrl;
    private String prerollUrl;
    private boolean isLive;
    private boolean endless;
    private String parentTag;
    private boolean premium;
    private String startTime;
    private String endTime;
    private GetInTouchModel getInTouch;

    public ShowModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected ShowModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Show id followed by start time, so the same show at two times gets two identifiers; by
        // Java string concatenation a null part appears as the text "null", e.g. id "s1" with no
        // start gives "s1null".
        return showID + startTime;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // optString with a null fallback gives null when the key is missing; each text value then
        // passes through nullifyIfNull.
        showID = nullifyIfNull(json.optString(SHOW_ID_KEY, null));
        name = nullifyIfNull(json.optString(NAME_KEY, null));
        summary = nullifyIfNull(json.optString(SUMMARY_KEY, null));
        description = nullifyIfNull(json.optString(DESCRIPTION_KEY, null));
        imageUrl = nullifyIfNull(json.optString(IMAGE_URL_KEY, null));
        streamUrl = nullifyIfNull(json.optString(STREAM_URL_KEY, null));
        lawStreamUrl = nullifyIfNull(json.optString(LAW_STREAM_URL_KEY, null));
        prerollUrl = nullifyIfNull(json.optString(PREROLL_URL_KEY, null));
        isLive = json.optBoolean(IS_LIVE_KEY, false);
        endless = json.optBoolean(ENDLESS_KEY, false);
        parentTag = nullifyIfNull(json.optString(PARENT_TAG_KEY, null));
        premium = json.optBoolean(PREMIUM_KEY, false);
        startTime = nullifyIfNull(json.optString(START_TIME_KEY, null));
        endTime = nullifyIfNull(json.optString(END_TIME_KEY, null));
        // optJSONObject gives null when the key is absent or its value is not an object, and then
        // no contact model is built.
        JSONObject getInTouchJson = json.optJSONObject(GET_IN_TOUCH_KEY);
        getInTouch = getInTouchJson != null ? new GetInTouchModel(getInTouchJson) : null;
    }

    public String getShowID() {
        return showID;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getLawStreamUrl() {
        return lawStreamUrl;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public boolean isLive() {
        return isLive;
    }

    /** Kept in the JSON too, so that a copy of the show keeps it. */
    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
        putQuietly(IS_LIVE_KEY, isLive);
    }

    public boolean isEndless() {
        return endless;
    }

    public void setEndless(boolean endless) {
        // Like setIsLive, the flag is also written into _json so the stored JSON and the field
        // agree.
        this.endless = endless;
        putQuietly(ENDLESS_KEY, endless);
    }

    public String getParentTag() {
        return parentTag;
    }

    public boolean isPremium() {
        return premium;
    }

    /** ISO-8601, or null. */
    public String getStartTime() {
        return startTime;
    }

    /** ISO-8601, or null. */
    public String getEndTime() {
        return endTime;
    }

    public GetInTouchModel getGetInTouch() {
        return getInTouch;
    }

    /**
     * A show without times is ongoing.
     */
    public DateHelper.Tense getTense() {
        // A missing or unparseable time reaches DateHelper as null, the same as no time at all.
        return DateHelper.tense(calendarOrNull(startTime), calendarOrNull(endTime));
    }

    private static Calendar calendarOrNull(String time) {
        try {
            return time != null ? DateHelper.calendar(time) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void putQuietly(String key, boolean value) {
        try {
            // Writes into the JSON held by Model; every key passed here is one of the constants
            // above, so it is never null.
            _json.put(key, value);
        } catch (JSONException e) {
            // a boolean is always accepted
        }
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, and subclasses of ShowModel pass this check.
        if (!(o instanceof ShowModel)) {
            return false;
        }
        ShowModel other = (ShowModel) o;
        // Only id, stream URL and start time count, so two shows that differ only in name or image
        // are equal; generateIdentifier, unlike this, leaves the stream URL out.
        return Objects.equals(showID, other.showID) && Objects.equals(streamUrl, other.streamUrl)
                && Objects.equals(startTime, other.startTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal shows hash alike.
        return Objects.hash(showID, streamUrl, startTime);
    }
}
