/*
 * Holds app-wide feature flags and per-station page configuration, parsed by setJSONObject from
 * one JSON object. The "stationInfo" object becomes a map of StationModel entries, and the page,
 * share and playlist accessors resolve a station from that map using the current station ID held
 * by SollavoDataStore, or the fixed "global_pages" key when AppConfigDataStore reports the full
 * radio app. An optional "message" object becomes a string map read by the message getters. The
 * remaining fields are flags and values with defaults applied at parse time, so they reflect the
 * configuration only after setJSONObject has run.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App features including app pages available and settings available.
 *
 */
public class PageFeatureModel extends Model {

    public static final Parcelable.Creator<PageFeatureModel> CREATOR = new Parcelable.Creator<PageFeatureModel>() {
        @Override
        public PageFeatureModel createFromParcel(Parcel parcel) {
            return new PageFeatureModel(parcel);
        }

        @Override
        public PageFeatureModel[] newArray(int size) {
            return new PageFeatureModel[size];
        }
    };

    private final static String STATION_INFO_KEY = "stationInfo";
    private static final String IS_REVERSED_KEY = "reverseSchedule";

    private static final String IS_WHITE_BACKGROUND_KEY = "isWhiteBackground";
    private static final String PERSONALIZED_KEY = "isPersonalizedMode";
    private static final String SHOW_LOGIN_FIRST = "isShowLoginFirst";
    // cross-station pages
    public static final String GLOBAL_PAGES_KEY = "global_pages";

    // message features
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_MESSAGE_TITLE = "title";
    protected static final String KEY_MESSAGE_SOURCE = "source";
    protected static final String KEY_MESSAGE_OPERATION = "operation";
    protected static final String KEY_MESSAGE_LINK = "URL";

    private static final String KEY_FEATURE_PUSH = "featurePush";
    private static final String KEY_PUSH_SENDER_ID = "pushSenderID";
    private static final String KEY_FEATURE_NOTIFICATION_FULL = "notificationBarFull";
    private static final String KEY_NUM_COLUMNS = "numOfColumns";
    private static final String KEY_TILES_MARGIN = "homeTileMargin";
    private static final String CURRENT_TO_HEROES_KEY = "includeCurrentToHeroes";
    private static final String KEY_USE_EXOPLAYER = "shouldUseExoPlayer";
    private static final String KEY_CHROMECAST = "isChromecastOn";
    private static final String KEY_HAS_ADS_LIMITATION = "isLimitedAdsCount";
    private static final boolean DEFAULT_TILE_MARGIN_ENABLED = true;
    private static final boolean DEFAULT_USE_EXOPLAYER = false;
    private static final String EXTRA_AD_KEY = "showExtraAds";

    private static final String ON_DEMAND_CATEGORY_KEY = "isShowOnDemandCategories";

    private static final String DETAILED_TERMS_KEY = "subscriptionTermsDetailed";

    /**
     * Keyed by station ID, or by GLOBAL_PAGES_KEY alone in the full radio app; null until a parse
     * finds a "stationInfo" object.
     */
    protected Map<String, StationModel> stations;
    /**
     * Null when no "message" object was parsed; isMessageExists reports exactly this.
     */
    private Map<String, String> message;
    private boolean isChromecastOn;
    private boolean shouldUseExoPlayer;
    private String pushSenderId;
    private boolean isPushEnabled;
    private boolean isNotificationFull;
    private boolean isExtraAdAvailable;
    private boolean isLimitedAdsCount;
    private boolean currentToHeroes;

    protected int numOfColumns;
    private boolean tilesMarginEnabled;

    private boolean isWhiteBg;
    private boolean isReversed;
    private boolean isPersonalizedMode;
    private String detailedTerms;

    private boolean isShowLoginFirst;
    private boolean isOnDemandCategories;

    final private String HERO_STRETCHED_KEY = "isStretchedStationImage";

    private boolean stretchedHero;

    public PageFeatureModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    protected PageFeatureModel(Parcel parcel) {
        super(parcel);
    }

    public PageFeatureModel() {

    }

    /**
     * Returns null both when there is no message and when the message lacks the requested key.
     */
    private String getMessageParam(String parameterName) {
        return message != null ? message.get(parameterName) : null;
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the entire source JSON as text, held in the inherited _json, so any
        // change in the configuration yields a different identifier.
        return this._json.toString();
    }

    public String getDetailedTerms() {
        return detailedTerms;
    }

    public String getMessageOperation() {
        return getMessageParam(KEY_MESSAGE_OPERATION);
    }

    public String getMessageSource() {
        return getMessageParam(KEY_MESSAGE_SOURCE);
    }

    public String getMessageTitle() {
        return getMessageParam(KEY_MESSAGE_TITLE);
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }

    /**
     * Resolves the station the same way as getPagesModel and returns an empty string when that
     * station is absent.
     */
    public String getOnDemandShareText() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            stationId = GLOBAL_PAGES_KEY;
        }
        StationModel stationModel = getStation(stationId);
        if (stationModel != null) {
            return stationModel.getOnDemandShareText();
        }
        return "";
    }

    /**
     * Each call re-resolves the station through getPagesModel, so the result follows the current
     * station ID at call time; null when either the station or its pages are missing.
     */
    public PageModel getPageModel(PageModel.Type pageType) {
        PageModel page = null;
        if (getPagesModel() != null) {
            page = getPagesModel().getPage(pageType);
        }
        return page;
    }

    public PageModel getPageModel(PageModel.Type pageType, String nameToDisplay) {
        PageModel page = null;
        if (getPagesModel() != null) {
            page = getPagesModel().getPage(pageType, nameToDisplay);
        }
        return page;
    }

    /**
     * For example, with "s1" as the current station ID in a non-full app, the pages come from the
     * "s1" entry; in the full app the current ID is ignored and the single global entry is used.
     */
    public PagesModel getPagesModel() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            stationId = GLOBAL_PAGES_KEY;
        }
        StationModel stationModel = getStation(stationId);

        PagesModel pagesModel = null;
        if (stationModel != null) {
            pagesModel = stationModel.getPagesModel();
        }
        return pagesModel;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public String getRedirectUrl() {
        return getMessageParam(KEY_MESSAGE_LINK);
    }

    public boolean getShouldUseExoPlayer() {
        return shouldUseExoPlayer;
    }

    public StationModel getStation(String identifier) {
        return (stations != null) ? stations.get(identifier) : null;
    }

    /**
     * Rebuilds the map from scratch, so stations from a previous parse are dropped.
     */
    protected void getStations(JSONObject jsonObject) throws JSONException {
        stations = new HashMap<>();

        Iterator<?> iterableKeys = jsonObject.keys();
        while (iterableKeys.hasNext()) {
            String stationId = (String) iterableKeys.next();
            JSONObject stationJSON = jsonObject.optJSONObject(stationId);
            // Outside the full app, keys whose value is not a JSON object are skipped.
            if (!AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                if (stationJSON != null) {
                    StationModel station = new StationModel(stationJSON);
                    stations.put(stationId, station);
                }
            } else {
                // In the full app every station is registered with AppConfigDataStore under its
                // own ID but stored here under GLOBAL_PAGES_KEY, so each later key overwrites the
                // previous one and the last station iterated is the one kept.
                StationModel station = new StationModel(stationJSON);
                AppConfigDataStore.getInstance().setNewStation(stationId, station.getStationName(), station.getStationLogoUrl());
                stations.put(GLOBAL_PAGES_KEY, station);
            }
        }
    }

    public String getTwitterShareText() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            stationId = GLOBAL_PAGES_KEY;
        }
        StationModel stationModel = getStation(stationId);
        if (stationModel != null) {
            return stationModel.getTwitterShareText();
        }

        return "";
    }

    public boolean getUseTileMargin() {
        return tilesMarginEnabled;
    }

    public boolean isChromecastOn() {
        return isChromecastOn;
    }

    public boolean isCurrentToHeroes() {
        return currentToHeroes;
    }

    public boolean isExtraAdAvailable() {
        return isExtraAdAvailable;
    }

    public boolean isFavoriteShowsEnabled() {
        PagesModel pagesModel = getPagesModel();
        if (pagesModel == null) {
            return false;
        }
        // The FAVORITES page parameter "shows" enables this only when it is a Boolean true; an
        // absent parameter or a missing pages model yields false.
        Boolean favShowsParam = (Boolean) pagesModel.getParam(PageModel.Type.FAVORITES, "shows");
        return favShowsParam != null && favShowsParam;
    }

    public boolean isFavoriteSongsEnabled() {
        PagesModel pagesModel = getPagesModel();
        if (pagesModel == null) {
            return false;
        }
        Boolean favSongsParam = (Boolean) pagesModel.getParam(PageModel.Type.FAVORITES, "songs");
        return favSongsParam != null && favSongsParam;
    }

    public boolean isLimitedAdsCount() {
        return isLimitedAdsCount;
    }

    public boolean isMessageExists() {
        return message != null;
    }

    public boolean isNotificationFull() {
        return isNotificationFull;
    }

    public boolean isOnDemandCategories() {
        return isOnDemandCategories;
    }

    public boolean isPersonalizedMode() {
        return isPersonalizedMode;
    }

    /**
     * Returns false when the resolved station is missing instead of consulting it.
     */
    public boolean isPlaylistEnabled() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            stationId = GLOBAL_PAGES_KEY;
        }
        StationModel station = getStation(stationId);
        if (station == null) {
            return false;
        }
        return station.isPlaylistEnabled();
    }

    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    public boolean isRemindersEnabled() {
        // Logs a debug line on every call, then reports whether the resolved station has a
        // REMINDERS page.
        Log.d("BJ","isRemindersEnabled");
        return getPageModel(PageModel.Type.REMINDERS) != null;
    }

    public boolean isReversed() {
        return isReversed;
    }

    public boolean isShowLoginFirst() {
        return isShowLoginFirst;
    }

    public boolean isStretchedHero() {
        return stretchedHero;
    }

    public boolean isWhiteBg() {
        return isWhiteBg;
    }

    /**
     * If wrong data format in json it throws exception
     */
    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        // The base parse runs first; the "stationInfo" and "message" sections are optional and
        // skipped when they are not JSON objects.
        super.setJSONObject(jsonObject);
        final JSONObject stationJSON = jsonObject.optJSONObject(STATION_INFO_KEY);
        if (stationJSON != null) {
            getStations(stationJSON);
        }

        final JSONObject messageJSON = jsonObject.optJSONObject(KEY_MESSAGE);
        // When "message" is absent the field keeps its earlier value, which is null on a fresh
        // object.
        if (messageJSON != null) {
            message = new HashMap<>();
            Iterator<?> iterableKeys = messageJSON.keys();
            while (iterableKeys.hasNext()) {
                String key = (String) iterableKeys.next();
                // Every value is stored as text via optString, so a nested object or a number is
                // kept as its string form.
                String value = messageJSON.optString(key);
                message.put(key, value);
            }
        }

        // optBoolean accepts a JSON boolean or the string "true" or "false"; a flag written as
        // "1", as the list models use, reads as false here, and keys without an explicit default
        // also fall back to false.
        isPushEnabled = jsonObject.optBoolean(KEY_FEATURE_PUSH);
        pushSenderId = jsonObject.optString(KEY_PUSH_SENDER_ID);
        isWhiteBg = jsonObject.optBoolean(IS_WHITE_BACKGROUND_KEY, false);
        isNotificationFull = jsonObject.optBoolean(KEY_FEATURE_NOTIFICATION_FULL, false);
        numOfColumns = jsonObject.optInt(KEY_NUM_COLUMNS, 1);
        tilesMarginEnabled = jsonObject.optBoolean(KEY_TILES_MARGIN, DEFAULT_TILE_MARGIN_ENABLED);
        // The margin survives only with exactly three columns: a missing numOfColumns gives 1 and
        // forces false even if "homeTileMargin" is true, while "numOfColumns": 3 with no margin
        // key gives true from the default.
        tilesMarginEnabled = numOfColumns == 3 && tilesMarginEnabled;
        shouldUseExoPlayer = jsonObject.optBoolean(KEY_USE_EXOPLAYER, DEFAULT_USE_EXOPLAYER);
        isChromecastOn = jsonObject.optBoolean(KEY_CHROMECAST, false);
        isExtraAdAvailable = jsonObject.optBoolean(EXTRA_AD_KEY, false);
        isReversed = jsonObject.optBoolean(IS_REVERSED_KEY, false);
        isPersonalizedMode = jsonObject.optBoolean(PERSONALIZED_KEY, false);
        detailedTerms = jsonObject.optString(DETAILED_TERMS_KEY);
        isShowLoginFirst = jsonObject.optBoolean(SHOW_LOGIN_FIRST, false);
        isOnDemandCategories = jsonObject.optBoolean(ON_DEMAND_CATEGORY_KEY);
        // Unlike the other flags, the ads limitation defaults to true when the key is absent.
        isLimitedAdsCount = jsonObject.optBoolean(KEY_HAS_ADS_LIMITATION, true);
        stretchedHero = jsonObject.optBoolean(HERO_STRETCHED_KEY, false);
        currentToHeroes = jsonObject.optBoolean(CURRENT_TO_HEROES_KEY, false);
    }

    /**
     * Package-private override of the parsed value; the next setJSONObject call replaces it with
     * the JSON value again.
     */
    void setPersonalizedMode(boolean newValue) {
        isPersonalizedMode = newValue;
    }
}
