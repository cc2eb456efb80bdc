/*
 * Parses a listening-chart summary from JSON: the current user's level, its message, profile
 * image, full name and listening times, plus a list of chart user entries built from the "users"
 * array. setJSONObject fills all fields and appends one ChartUserModel for each object element of
 * that array. generateIdentifier combines the level, the name and the total time.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopChartUserModel extends Model {

    /**
     * Created on the first setJSONObject call and never replaced, so it is null until that call.
     */
    private ArrayList<ChartUserModel> chartUsersList;

    private int currentLevel;
    private String currentLevelMessage;
    private String profileImage;
    private String userFullName;
    private String monthlyListeningTime;
    private String totalListeningTime;

    private static final String CURRENT_LEVEL_KEY = "currentLevel";
    private static final String CURRENT_LEVEL_MESSAGE_KEY = "currentLevelMessage";
    private static final String PROFILE_IMAGE_KEY = "profileImage";
    private static final String USER_FULL_NAME_KEY = "userFullName";
    private static final String MONTHLY_LISTENING_TIME_KEY = "monthlyListeningTime";
    private static final String TOTAL_LISTENING_TIME_KEY = "totalListeningTime";
    private static final String USERS_KEY = "users";

    @Override
    protected String generateIdentifier() {
        // Joins the three as text: level 3, name "A" and total "120" give "3A120".
        return currentLevel + userFullName + totalListeningTime;
    }

    public ArrayList<ChartUserModel> getChartUsersList() {
        return chartUsersList;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public String getCurrentLevelMessage() {
        return currentLevelMessage;
    }

    public String getMonthlyListeningTime() {
        return monthlyListeningTime;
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
    public void setJSONObject(JSONObject obj) throws JSONException {
        super.setJSONObject(obj);

        // The list is created only when absent, so a second setJSONObject call appends the new
        // users after the old ones instead of replacing them.
        if (chartUsersList == null) {
            chartUsersList = new ArrayList<ChartUserModel>();
        }

        // Missing keys leave defaults: 0 for the level, and an empty string, not null, for each
        // text field.
        currentLevel = obj.optInt(CURRENT_LEVEL_KEY);
        currentLevelMessage = obj.optString(CURRENT_LEVEL_MESSAGE_KEY);
        profileImage = obj.optString(PROFILE_IMAGE_KEY);
        userFullName = obj.optString(USER_FULL_NAME_KEY);

        monthlyListeningTime = obj.optString(MONTHLY_LISTENING_TIME_KEY);
        totalListeningTime = obj.optString(TOTAL_LISTENING_TIME_KEY);

        JSONArray usersArray = obj.optJSONArray(USERS_KEY);
        // A missing, non-array or empty "users" value leaves the list unchanged; elements that are
        // not JSON objects are skipped.
        if (usersArray != null && usersArray.length() > 0) {
            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject object = usersArray.optJSONObject(i);
                if (object != null) {
                    chartUsersList.add(new ChartUserModel(object));
                }
            }
        }

        Logger.logD("Something odd is happening");
    }

    public TopChartUserModel(JSONObject model) throws JSONException {
        super(model);
    }

    private TopChartUserModel(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<TopChartUserModel> CREATOR = new Parcelable.Creator<TopChartUserModel>() {
        @Override
        public TopChartUserModel createFromParcel(Parcel in) {
            return new TopChartUserModel(in);
        }

        @Override
        public TopChartUserModel[] newArray(int size) {
            return new TopChartUserModel[size];
        }
    };
}
