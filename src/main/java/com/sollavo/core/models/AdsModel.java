package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad settings of the client features: the banner's unit and its network.
 */
public class AdsModel extends Model {

    public static final Parcelable.Creator<AdsModel> CREATOR = new Parcelable.Creator<AdsModel>() {
        @Override
        public AdsModel createFromParcel(Parcel parcel) {
            return new AdsModel(parcel);
        }

        @Override
        public AdsModel[] newArray(int size) {
            return new AdsModel[size];
        }
    };

    private static final String BANNER_AD_KEY = "bannerAd";
    private static final String AD_NETWORK_KEY = "adNetwork";

    private String bannerAd;
    private String adNetwork;

    public AdsModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected AdsModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        return bannerAd + adNetwork;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        bannerAd = nullifyIfNull(json.optString(BANNER_AD_KEY, null));
        adNetwork = nullifyIfNull(json.optString(AD_NETWORK_KEY, null));
    }

    /** The banner unit (AdMob) or placement id (Facebook), or null for none. */
    public String getBannerAd() {
        return bannerAd;
    }

    /** "adMob", or another network (Facebook). */
    public String getAdNetwork() {
        return adNetwork;
    }

    /** Drops the banner, as for a subscriber. */
    public void clearAd() {
        bannerAd = null;
    }
}
