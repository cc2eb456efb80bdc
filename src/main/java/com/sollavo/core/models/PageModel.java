package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.LocaleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a station: its type, title and the source it shows.
 */
public class PageModel extends Model {

    public static final Parcelable.Creator<PageModel> CREATOR = new Parcelable.Creator<PageModel>() {
        @Override
        public PageModel createFromParcel(Parcel parcel) {
            return new PageModel(parcel);
        }

        @Override
        public PageModel[] newArray(int size) {
            return new PageModel[size];
        }
    };

    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String SOURCE_KEY = "source";
    private static final String PARAMS_KEY = "params";
    private static final String CAPTION_KEY = "caption";
    private static final String FLOATING_AD_KEY = "floatingAd";
    private static final String SIDE_PAGE_KEY = "sidePage";

    /**
     * The page types; the key is the name the server uses.
     */
    public enum Type {
        HOME, CAR, CHART, CHAT, FAVORITES, FULLPLAYERHOME, PODCAST, PODCAST_PREMIUM, RECENTSHOWS, RECORD,
        REMINDERS, SUBSCRIPTION, VIDEOS, SCHEDULE, ACTIVITY, PLAYLIST, RECENT, MY_STATIONS;

        public String getKey() {
            return name().toLowerCase();
        }

        /**
         * Null for a null or unknown key.
         */
        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.getKey().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    private Type type;
    private String title;
    private String source;
    private JSONObject params;
    private String caption;
    private boolean floatingAd;
    private boolean sidePage;

    public PageModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected PageModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        return type + source;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        type = Type.fromKey(json.optString(TYPE_KEY, null));
        title = json.optString(TITLE_KEY);
        source = nullifyIfNull(json.optString(SOURCE_KEY, null));
        params = json.optJSONObject(PARAMS_KEY);
        caption = nullifyIfNull(json.optString(CAPTION_KEY, null));
        floatingAd = json.optBoolean(FLOATING_AD_KEY, false);
        sidePage = json.optBoolean(SIDE_PAGE_KEY, false);
    }

    public Type getType() {
        return type;
    }

    /**
     * A title of the form "::key" names a string of the app's locale.
     */
    public String getTitle(Context context) {
        return LocaleUtils.getInstance().getString(title);
    }

    /**
     * The name a voice command uses for the page; the title when it has none.
     */
    public String getCaption(Context context) {
        return caption != null ? LocaleUtils.getInstance().getString(caption) : getTitle(context);
    }

    /** True for a page that opens beside the tabs, not as one of them. */
    public boolean isItSidePage() {
        return sidePage;
    }

    /** True when the page shows a floating ad. */
    public boolean isFloatingAd() {
        return floatingAd;
    }

    public String getSource() {
        return source;
    }

    /**
     * The page's param of that name, or null.
     */
    public Object getParam(String name) {
        return params != null ? params.opt(name) : null;
    }
}
