/*
 * Parses one post of a podcast or video list into typed fields, with a nested show and song when
 * the JSON holds objects for them. The index comes from the list: PostsModel writes each post's
 * position into its JSON before building it. Getters return stored values, except that
 * getImageRatio substitutes the caller's default and getCalendar parses the date text on each
 * call.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A post of a podcast or video list: an episode with its show, or a video with its link.
 */
public class PostModel extends Model {

    public static final Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel parcel) {
            return new PostModel(parcel);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };

    public enum Type {
        PODCAST, VIDEO, ARTICLE;

        /** PODCAST for an unknown or missing key. */
        static Type fromKey(String key) {
            // Matches names case-insensitively, e.g. "video" gives VIDEO; an empty or unknown key
            // falls through to PODCAST.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return PODCAST;
        }
    }

    static final String INDEX_KEY = "index";
    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String SUBTITLE_KEY = "subtitle";
    private static final String SUMMARY_KEY = "summary";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String IMAGE_RATIO_KEY = "imageRatio";
    private static final String SOURCE_KEY = "source";
    private static final String CLICK_URL_KEY = "clickURL";
    private static final String CONTINUOUS_PLAY_KEY = "continuousPlay";
    private static final String DATE_KEY = "date";
    private static final String SHOW_KEY = "show";
    private static final String SONG_KEY = "song";

    private int index;
    private Type type;
    private String title;
    private String subtitle;
    private String summary;
    private String imageUrl;
    private double imageRatio;
    private String source;
    private String clickURL;
    private boolean continuousPlay;
    private String date;
    private ShowModel show;
    private SongModel song;

    public PostModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected PostModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Joins source and index, e.g. source "list" at index 3 gives "list3"; a null source joins
        // as the text null.
        return source + index;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // optInt gives 0 when the index key is missing.
        index = json.optInt(INDEX_KEY);
        // optString without a default yields an empty string for a missing type, which fromKey
        // maps to PODCAST.
        type = Type.fromKey(json.optString(TYPE_KEY));
        title = nullifyIfNull(json.optString(TITLE_KEY, null));
        subtitle = nullifyIfNull(json.optString(SUBTITLE_KEY, null));
        summary = nullifyIfNull(json.optString(SUMMARY_KEY, null));
        imageUrl = nullifyIfNull(json.optString(IMAGE_URL_KEY, null));
        // 0 when the ratio is missing or not a number; getImageRatio treats that as none.
        imageRatio = json.optDouble(IMAGE_RATIO_KEY, 0);
        source = nullifyIfNull(json.optString(SOURCE_KEY, null));
        clickURL = nullifyIfNull(json.optString(CLICK_URL_KEY, null));
        continuousPlay = json.optBoolean(CONTINUOUS_PLAY_KEY, false);
        date = nullifyIfNull(json.optString(DATE_KEY, null));
        JSONObject showJson = json.optJSONObject(SHOW_KEY);
        // Show and song are built only from JSON objects; any other value leaves them null.
        show = showJson != null ? new ShowModel(showJson) : null;
        JSONObject songJson = json.optJSONObject(SONG_KEY);
        song = songJson != null ? new SongModel(songJson) : null;
    }

    /** The post's position in its list. */
    public int getIndex() {
        return index;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Width over height of the image; def when the post gives none.
     */
    public double getImageRatio(double def) {
        // Any ratio of 0 or below counts as missing, e.g. 1.5 is returned as is while 0 returns
        // def.
        return imageRatio > 0 ? imageRatio : def;
    }

    public String getSource() {
        return source;
    }

    public String getClickURL() {
        return clickURL;
    }

    public boolean isContinuousPlay() {
        return continuousPlay;
    }

    /** The post's date, or null when it has none or an unreadable one. */
    public Calendar getCalendar() {
        try {
            // The text is parsed anew on each call, and any exception from the parse is caught and
            // gives null.
            return date != null ? DateHelper.calendar(date) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public ShowModel getShow() {
        return show;
    }

    public SongModel getSong() {
        return song;
    }
}
