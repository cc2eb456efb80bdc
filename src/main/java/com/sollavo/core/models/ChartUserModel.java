/*
 * Holds one chart entry read from a JSON object: rank position, badge level, profile image, full
 * name and total listening time, exposed through read-only getters. Fields are assigned only in
 * the setJSONObject override, and the Parcelable CREATOR rebuilds instances through the Parcel
 * constructor.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartUserModel extends Model {

    private static final String CHART_USER_POSITION_KEY = "position";
    private static final String USER_BADGE_LEVEL_KEY = "badgeLevel";
    private static final String PROFILE_IMAGE_KEY = "profileImage";
    private static final String USER_FULL_NAME_KEY = "userFullName";
    private static final String TOTAL_LISTENING_TIME_KEY = "totalListeningTime";

    public static final Parcelable.Creator<ChartUserModel> CREATOR = new Parcelable.Creator<ChartUserModel>() {
        @Override
        public ChartUserModel createFromParcel(Parcel parcel) {
            return new ChartUserModel(parcel);
        }

        @Override
        public ChartUserModel[] newArray(int size) {
            return new ChartUserModel[size];
        }
    };

    private int position;
    private int badgeLevel;
    private String profileImage;
    private String userFullName;
    private String totalListeningTime;

    public ChartUserModel(JSONObject model) throws JSONException {
        super(model);
    }

    public ChartUserModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Because position and badgeLevel are both ints, Java adds them numerically before string
        // concatenation begins: position 3, badgeLevel 2, name "Ann" and time "10" yield "5Ann10".
        // If setJSONObject never ran, each string field concatenates as "null".
        return position + badgeLevel + userFullName + totalListeningTime;
    }

    public int getBadgeLevel() {
        return badgeLevel;
    }

    public int getPosition() {
        return position;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getTotalListeningTime() {
        return totalListeningTime;
    }

    public String getUserFullName() {
        return userFullName;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // optInt yields 0 for a missing or non-numeric key, and optString yields an empty string
        // for a missing key, so no field is left null after this call.
        position = jsonObject.optInt(CHART_USER_POSITION_KEY);
        badgeLevel = jsonObject.optInt(USER_BADGE_LEVEL_KEY);
        profileImage = jsonObject.optString(PROFILE_IMAGE_KEY);
        userFullName = jsonObject.optString(USER_FULL_NAME_KEY);
        totalListeningTime = jsonObject.optString(TOTAL_LISTENING_TIME_KEY);
    }
}
