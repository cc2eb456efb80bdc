/*
 * Represents a radio station entry read from JSON: identifiers, names, frequency, location, links,
 * a logo URL, a "WLS" value and four flags coded as "1". Instances come from the JSON constructor
 * and the setJSONObject override, from a four-argument constructor that fills only id, name,
 * description and logo, or from a Parcel via CREATOR. The two name getters fall back between name
 * and displayName in opposite orders.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ListStationModel extends Model {

    public static final String ID = "ID";
    public static final String TYPE = "type";
    public static final String NAME = "Name";
    private static final String DISPLAY_NAME = "DisplayName";
    public static final String DESCRIPTION = "Description";
    private static final String PRIMARY_LOCATION = "PrimaryLocation";
    private static final String STREAMABLE = "Streamable";
    private static final String CHATTABLE = "Chattable";
    private static final String SHOW_ITEMS = "ShowItems";
    private static final String FREQUENCY = "Frequency";
    private static final String INFO_LINK = "InfoLink";
    public static final String SHARE_LINK = "ShareLink";
    private static final String FAMILY = "Family";
    private static final String DOWNLOADABLE = "Downloadable";
    public static final String STATION_ICON_URL = "stationIconURL";
    public static final String WLS_KEY = "WLS";

    private String stationID;
    private String type;
    private String name;
    private String displayName;
    private String frequency;
    private String description;
    private String primaryLocation;
    private boolean streamable;
    private boolean chattable;
    private boolean showItems;
    private String infoLink;
    private String shareLink;
    private String family;
    private boolean downloadable;
    private String stationLogo;
    private String WLS;

    public static final Parcelable.Creator<ListStationModel> CREATOR = new Parcelable.Creator<ListStationModel>() {
        @Override
        public ListStationModel createFromParcel(Parcel parcel) {
            return new ListStationModel(parcel);
        }

        @Override
        public ListStationModel[] newArray(int size) {
            return new ListStationModel[size];
        }
    };

    public ListStationModel() {
    }

    /**
     * All other fields stay null or false, so getDisplayName returns the given name because
     * displayName is empty.
     */
    public ListStationModel(String id, String name, String description, String logo) {
        this.stationID = id;
        this.name = name;
        this.description = description;
        this.stationLogo = logo;
    }

    public ListStationModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    private ListStationModel(Parcel parcel) {
        super(parcel);
    }

    /**
     * Identity is the station ID, so two entries with the same ID share an identifier.
     */
    @Override
    protected String generateIdentifier() {
        return stationID;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Prefers displayName; TextUtils.isEmpty treats null and "" alike, so name "KXYZ" with
     * displayName "" returns "KXYZ". The result can still be null or empty when name is too.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(displayName) ? name : displayName;
    }

    public String getFamily() {
        return family;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getInfoLink() {
        return infoLink;
    }

    /**
     * Prefers name, then displayName, and finally the literal "No name", so this getter never
     * returns null or an empty string: name "" with displayName "Jazz 88" gives "Jazz 88".
     */
    public String getName() {
        return !TextUtils.isEmpty(name) ? name : (!TextUtils.isEmpty(displayName) ? displayName : "No name");
    }

    public String getPrimaryLocation() {
        return primaryLocation;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getStationID() {
        return stationID;
    }

    public String getStationLogo() {
        return stationLogo;
    }

    public String getStationWLS() {
        return WLS;
    }

    public String getType() {
        return type;
    }

    public boolean isChattable() {
        return chattable;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public boolean isShowItems() {
        return showItems;
    }

    public boolean isStreamable() {
        return streamable;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // Missing keys become empty strings, so after a parse the stationID identifier is ""
        // rather than null when "ID" is absent.
        stationID = jsonObject.optString(ID);
        type = jsonObject.optString(TYPE);
        name = jsonObject.optString(NAME);
        displayName = jsonObject.optString(DISPLAY_NAME);
        frequency = jsonObject.optString(FREQUENCY);
        description = jsonObject.optString(DESCRIPTION);
        primaryLocation = jsonObject.optString(PRIMARY_LOCATION);
        // As in ListModel, a flag is true only when its value reads as the string "1".
        streamable = jsonObject.optString(STREAMABLE).equals("1");
        chattable = jsonObject.optString(CHATTABLE).equals("1");
        showItems = jsonObject.optString(SHOW_ITEMS).equals("1");
        infoLink = jsonObject.optString(INFO_LINK);
        shareLink = jsonObject.optString(SHARE_LINK);
        family = jsonObject.optString(FAMILY);
        downloadable = jsonObject.optString(DOWNLOADABLE).equals("1");
        // The logo comes from the "stationIconURL" key, not from a key named after the field.
        stationLogo = jsonObject.optString(STATION_ICON_URL);
        WLS = jsonObject.optString(WLS_KEY);
    }
}
