/*
 * Parses a feed tile from JSON and exposes it with fallbacks for missing values; the tile's id
 * sits at the top level and every other attribute sits in a nested "item" object. Display helpers
 * pick text by tile type: getTileTitle prefers the explicit name, then a localized per-type label,
 * and social types format a relative date from the lazily parsed calendar. Image and thumbnail
 * getters fall back to each other, so a missing size or URL still yields a value. The Type and
 * ViewType enums map raw strings to constants, with UNKNOWN and INTERNAL for anything unmatched.
 */
package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TileModel extends Model {

    public int visualIndex;

    private static final String TILE_ITEM_KEY = "item";

    private static final String TILE_ID_KEY = "id";
    private static final String TILE_TYPE_KEY = "type";
    private static final String TILE_TITLE_KEY = "title";
    private static final String TILE_NAME_KEY = "name";
    private static final String TILE_SUBTITLE_KEY = "subtitle";
    private static final String TILE_TIME_KEY = "time";
    private static final String TILE_IMAGE_URL_KEY = "imageUrl";
    private static final String TILE_COVER_IMAGE_KEY = "coverUrl";
    private static final String TILE_IMAGE_WIDTH_KEY = "imageWidth";
    private static final String TILE_IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String TILE_SHOW_KEY = "show";
    private static final String TILE_CLICK_URL_KEY = "clickUrl";

    private static final String SUMMARY_KEY = "summary";
    private static final String TILE_THUMB_URL = "thumbnailUrl";
    private static final String TILE_THUMB_WIDTH = "thumbnailWidth";
    private static final String TILE_THUMB_HEIGHT = "thumbnailHeight";
    private static final String TILE_ENDLESS_KEY = "endless";
    private static final String TILE_MAX_TIME_KEY = "maxTimeToShow";
    private static final String TILE_PAGE_KEY = "page";
    private static final String TILE_SOURCE_KEY = "source";
    private static final String INTERNAL_VIEW_KEY = "internalView";
    private static final String SOURCE_URL_KEY = "sourceUrl";
    private static final String TILE_PACKAGENAME_KEY = "packageName";

    /**
     * Default for maxShowTime when the item has no maxTimeToShow: 3 hours, which is 10,800,000
     * milliseconds.
     */
    private static final long DEF_MAX_TIME = TimeUnit.HOURS.toMillis(3);

    private String id;
    private String type;
    private String title;
    private boolean endless;
    private String name;
    private String subtitle;
    private String time;
    private String imageUrl;
    private String coverUrl;
    private double imageWidth;
    private double imageHeight;
    private String clickUrl;
    private String newsFeedId;
    private String summary;
    private String thumbnailUrl;
    private double thumbnailHeight;
    private double thumbnailWidth;
    private long maxShowTime;
    private String page;
    private String source;

    ViewType displayingType;
    String sourceUrl;

    private ShowModel showModel;

    private String packageName;

    /**
     * Parsed lazily from time by getCalendar and cached here; it stays null while time is null.
     */
    private Calendar calendar;

    @Override
    protected String generateIdentifier() {
        return id;
    }

    public Calendar getCalendar() {
        // Parses only on the first call that has a non-null time. Later calls return the cached
        // value, including the fallback set below.
        if (calendar == null && getTime() != null) {
            try {
                calendar = DateHelper.calendar(getTime());
            }
            catch (Exception e) {
                e.printStackTrace();
                // A time string that fails to parse yields the current moment rather than null, so
                // callers still get a calendar.
                calendar = Calendar.getInstance();
            }
        }
        return calendar;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCoverUrl() {
        // An empty or null coverUrl falls back to imageUrl.
        return TextUtils.isEmpty(coverUrl) ? imageUrl : coverUrl;
    }

    public String getId() {
        return id;
    }

    public int getImageHeight() {
        return (int) imageHeight;
    }

    public double getImageRatio(double def) {
        // Returns def unless both sizes are non-zero. For example, 1280 by 720 gives about 1.778,
        // while 1280 by 0 gives def.
        return imageWidth != 0 && imageHeight != 0 ? imageWidth / imageHeight : def;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageWidth() {
        return (int) imageWidth;
    }

    public long getMaxShowTime() {
        return maxShowTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public PageModel.Type getPageType() {
        return PageModel.Type.fromKey(page);
    }

    public ShowModel getShow() {
        return showModel;
    }

    public String getSource() {
        return source;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public double getThumbnailHeight() {
        // Falls back to the full image height when no thumbnail height was given;
        // getThumbnailWidth does the same for width.
        return thumbnailHeight != 0 ? thumbnailHeight : imageHeight;
    }

    public double getThumbnailRatio(double def) {
        return thumbnailWidth != 0 && thumbnailHeight != 0 ? thumbnailWidth / thumbnailHeight : def;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getThumbnailUrlOrDefault() {
        return thumbnailUrl != null ? thumbnailUrl : imageUrl;
    }

    public String getTileName() {
        return name;
    }

    public String getTileSubtitle() {
        // getType maps unmatched strings to UNKNOWN, so the switch always receives a constant.
        // Social tiles show their title as the subtitle. Other types use subtitle, which
        // setJSONObject already defaults to the title.
        switch (getType()) {
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
                return getTitle();
            default:
                return getSubtitle();
        }
    }

    public String getTileTitle(Context context) {
        // An explicit name from the item overrides every type-based title.
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        Type type = getType();
        // The type's string resource is resolved through the context and then passed to
        // LocaleUtils.getString. The result serves as the plain label, or as an argument to the
        // relative date below.
        String res = LocaleUtils.getInstance().getString(context.getString(type.titleResId));
        switch (type) {
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
                // Social tiles show the post time relative to now at hour granularity with
                // abbreviated formatting. maxShowTime and the type label are passed on to
                // DateHelper.relativeDate.
                return DateHelper.relativeDate(getCalendar(), DateUtils.HOUR_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_ALL, getMaxShowTime(), res);
            case STORY:
                return getTitle();
            default:
                return res;
        }
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return Type.typeForString(type);
    }

    public ViewType getViewType() {
        return displayingType;
    }

    public double getThumbnailWidth() {
        return thumbnailWidth != 0 ? thumbnailWidth : imageWidth;
    }

    public boolean isEndless() {
        return endless;
    }

    @Override
    public void setJSONObject(JSONObject obj) throws JSONException {
        super.setJSONObject(obj);
        // getJSONObject throws a JSONException when "item" is absent or is not an object, so a
        // tile cannot be built without it. Only the id comes from the outer object.
        JSONObject item = obj.getJSONObject(TILE_ITEM_KEY);
        id = nullifyIfNull(obj.optString(TILE_ID_KEY, null));
        type = nullifyIfNull(item.optString(TILE_TYPE_KEY, null));
        title = nullifyIfNull(item.optString(TILE_TITLE_KEY, null));
        // Tiles are endless unless the item says otherwise.
        endless = item.optBoolean(TILE_ENDLESS_KEY, true);
        name = nullifyIfNull(item.optString(TILE_NAME_KEY, null));
        subtitle = nullifyIfNull(item.optString(TILE_SUBTITLE_KEY, null));
        // A missing subtitle takes the title, so getSubtitle returns the title for items that have
        // no subtitle.
        if (subtitle == null) {
            subtitle = title;
        }
        time = nullifyIfNull(item.optString(TILE_TIME_KEY, null));
        // With no default given, optString yields an empty string for an absent key before
        // nullifyIfNull runs; the neighbouring keys pass null as their default instead.
        imageUrl = nullifyIfNull(item.optString(TILE_IMAGE_URL_KEY));
        coverUrl = nullifyIfNull(item.optString(TILE_COVER_IMAGE_KEY));
        imageWidth = item.optDouble(TILE_IMAGE_WIDTH_KEY, 0);
        imageHeight = item.optDouble(TILE_IMAGE_HEIGHT_KEY, 0);
        clickUrl = nullifyIfNull(item.optString(TILE_CLICK_URL_KEY, null));
        newsFeedId = nullifyIfNull(item.optString(TILE_ID_KEY, null));
        summary = nullifyIfNull(item.optString(SUMMARY_KEY, null));
        thumbnailUrl = nullifyIfNull(item.optString(TILE_THUMB_URL, null));
        thumbnailHeight = item.optDouble(TILE_THUMB_HEIGHT, 0);
        thumbnailWidth = item.optDouble(TILE_THUMB_WIDTH, 0);
        maxShowTime = item.optLong(TILE_MAX_TIME_KEY, DEF_MAX_TIME);
        // page and source skip nullifyIfNull, so each holds the raw optString result, or null when
        // the key is absent.
        page = item.optString(TILE_PAGE_KEY, null);
        source = item.optString(TILE_SOURCE_KEY, null);

        // An absent internalView gives an empty string, which matches no ViewType key and so maps
        // to INTERNAL.
        displayingType = ViewType.typeFromString(item.optString(INTERNAL_VIEW_KEY));
        sourceUrl = item.optString(SOURCE_URL_KEY);

        JSONObject showJs = item.optJSONObject(TILE_SHOW_KEY);
        if (showJs != null) {
            showModel = new ShowModel(showJs);
            // The nested show is marked live only when the tile's raw type string is exactly
            // "livestream", and it inherits the tile's endless flag.
            showModel.setIsLive(Type.STREAM.stringValue.equals(type));
            showModel.setEndless(endless);
        }
        packageName = nullifyIfNull(item.optString(TILE_PACKAGENAME_KEY, null));
    }

    public TileModel(JSONObject obj) throws JSONException {
        super(obj);
    }

    private TileModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>() {
        @Override
        public TileModel createFromParcel(Parcel source) {
            return new TileModel(source);
        }

        @Override
        public TileModel[] newArray(int size) {
            return new TileModel[size];
        }
    };

    /**
     * How a tile is displayed, parsed from the item's internalView string.
     */
    public enum ViewType {
        INTERNAL("internal"), EXTERNAL("external");
        String key;

        private ViewType(String key) {
            this.key = key;
        }

        public static ViewType typeFromString(String key) {
            for (ViewType type : values()) {
                // Matching is exact and case-sensitive; null or any unlisted string falls through
                // to INTERNAL.
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return INTERNAL;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Tile kinds, each pairing the raw type string from the feed with the string resource used as
     * its default title. Several share a resource, such as TWITTER_NEWS with TWITTER and UNKNOWN
     * with STORY.
     */
    public enum Type {
        STORY("story", R.string.tile_title_story),
        VIDEO("video", R.string.tile_title_video),
        TWITTER("twitter", R.string.tile_title_twitter),
        TWITTER_NEWS("twitter_news", R.string.tile_title_twitter),
        FACEBOOK("facebook", R.string.tile_title_facebook),
        LISTEN_AGAIN("listen-again", R.string.tile_title_listen),
        LAUNCH_APP("launchapp", R.string.tile_title_launch_app),
        PODCAST("podcast", R.string.tile_title_podcast),
        /**
         * The raw value here is capitalized and typeForString compares exactly, so "instagram" in
         * lower case maps to UNKNOWN.
         */
        INSTAGRAM("Instagram", R.string.tile_title_instagram),
        STREAM("livestream", R.string.tile_title_streams),
        PRIVATE_COLLECTION("private-collection", R.string.tile_title_private_collection),
        PAGE_LINK("pagelink", R.string.tile_title_page_link),
        WEB("webView", R.string.tile_title_web_link),
        SOUNDCLOUD("soundcloud", R.string.tile_title_soundcloud),
        NEWS_ARTICLE("news_article", R.string.tile_title_news_article),
        ON_DEMAND("ondemandstream", R.string.tile_title_on_demands),
        CUSTOM("custom", R.string.tile_title_custom),
        UNKNOWN("unknown", R.string.tile_title_story);

        public final String stringValue;
        int titleResId;

        Type(String stringValue, int resId) {
            titleResId = resId;
            this.stringValue = stringValue;
        }

        public String getKey() {
            return stringValue;
        }

        public static Type typeForString(String typeString) {
            for (Type type : values()) {
                // A null typeString matches nothing, because equals with null returns false, so it
                // yields UNKNOWN.
                if (type.stringValue.equals(typeString)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
