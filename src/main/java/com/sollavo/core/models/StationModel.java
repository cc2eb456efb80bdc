/*
 * Reads one station's page settings from JSON: its name, logo, share texts, playlist switch,
 * column count and strapline. It also builds a pages model from the same JSON's pages array. The
 * station name doubles as the identifier. Text fields other than the logo come back as empty
 * strings when missing, while a missing logo URL is null.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page config of one station, from the client features' stationInfo.
 */
public class StationModel extends Model {

    public static final Parcelable.Creator<StationModel> CREATOR = new Parcelable.Creator<StationModel>() {
        @Override
        public StationModel createFromParcel(Parcel parcel) {
            return new StationModel(parcel);
        }

        @Override
        public StationModel[] newArray(int size) {
            return new StationModel[size];
        }
    };

    private static final String NAME_KEY = "stationName";
    private static final String LOGO_URL_KEY = "stationLogoUrl";
    private static final String ON_DEMAND_SHARE_KEY = "onDemandShareText";
    private static final String TWITTER_SHARE_KEY = "twitterShareText";
    private static final String PLAYLIST_KEY = "isPlaylistEnabled";
    private static final String NUM_OF_COLUMNS_KEY = "numOfColumns";
    private static final String STRAPLINE_KEY = "strapline";

    private String stationName;
    private String stationLogoUrl;
    private String onDemandShareText;
    private String twitterShareText;
    private boolean playlistEnabled;
    private int numOfColumns;
    private String strapline;
    private PagesModel pagesModel;

    public StationModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected StationModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // An empty string when the JSON has no station name, because the name is read with
        // optString and no fallback.
        return stationName;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // optString with no fallback gives an empty string for a missing key, never null.
        stationName = json.optString(NAME_KEY);
        // Unlike the other texts, the logo URL uses a null fallback, so a missing logo stays null.
        stationLogoUrl = nullifyIfNull(json.optString(LOGO_URL_KEY, null));
        onDemandShareText = json.optString(ON_DEMAND_SHARE_KEY);
        twitterShareText = json.optString(TWITTER_SHARE_KEY);
        playlistEnabled = json.optBoolean(PLAYLIST_KEY, false);
        // One column when the key is missing or not a number.
        numOfColumns = json.optInt(NUM_OF_COLUMNS_KEY, 1);
        strapline = json.optString(STRAPLINE_KEY);
        // Wraps the pages array in a new object under PagesModel.PAGES_KEY so that PagesModel
        // parses it as its own JSON; when the array is missing, put with a null value leaves the
        // key out and PagesModel gets an empty object.
        pagesModel = new PagesModel(new JSONObject().put(PagesModel.PAGES_KEY, json.optJSONArray(PagesModel.PAGES_KEY)));
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationLogoUrl() {
        return stationLogoUrl;
    }

    public String getStrapline() {
        return strapline;
    }

    public String getOnDemandShareText() {
        return onDemandShareText;
    }

    public String getTwitterShareText() {
        return twitterShareText;
    }

    public boolean isPlaylistEnabled() {
        return playlistEnabled;
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }
}
