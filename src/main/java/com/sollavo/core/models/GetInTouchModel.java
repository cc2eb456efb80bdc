/*
 * Reads the four contact details of a show or station (SMS, phone, Twitter and email), each null
 * when the JSON lacks it or holds JSON null.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How to reach a show or the station; a null detail is not offered.
 */
public class GetInTouchModel extends Model {

    public static final Parcelable.Creator<GetInTouchModel> CREATOR = new Parcelable.Creator<GetInTouchModel>() {
        @Override
        public GetInTouchModel createFromParcel(Parcel parcel) {
            return new GetInTouchModel(parcel);
        }

        @Override
        public GetInTouchModel[] newArray(int size) {
            return new GetInTouchModel[size];
        }
    };

    private static final String SMS_KEY = "sms";
    private static final String PHONE_KEY = "phone";
    private static final String TWITTER_KEY = "twitter";
    private static final String EMAIL_KEY = "email";

    private String sms;
    private String phone;
    private String twitter;
    private String email;

    public GetInTouchModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected GetInTouchModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Joins the four details; a null one joins as the text null, e.g. only sms "123" gives
        // "123nullnullnull".
        return sms + phone + twitter + email;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // Each detail is read the same way, so a missing key and a JSON null both end as null.
        sms = nullifyIfNull(json.optString(SMS_KEY, null));
        phone = nullifyIfNull(json.optString(PHONE_KEY, null));
        twitter = nullifyIfNull(json.optString(TWITTER_KEY, null));
        email = nullifyIfNull(json.optString(EMAIL_KEY, null));
    }

    public String getSMS() {
        return sms;
    }

    public String getPhone() {
        return phone;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getEmail() {
        return email;
    }
}
