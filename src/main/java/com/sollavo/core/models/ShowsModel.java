/*
 * Parses the schedule's "shows" array into a list of show models, one per element and in array
 * order. Its identifier is the full JSON text, so any change anywhere in the schedule gives a new
 * identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shows of the schedule.
 */
public class ShowsModel extends Model {

    public static final Parcelable.Creator<ShowsModel> CREATOR = new Parcelable.Creator<ShowsModel>() {
        @Override
        public ShowsModel createFromParcel(Parcel parcel) {
            return new ShowsModel(parcel);
        }

        @Override
        public ShowsModel[] newArray(int size) {
            return new ShowsModel[size];
        }
    };

    private static final String SHOWS_KEY = "shows";

    private List<ShowModel> shows;

    public ShowsModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected ShowsModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // A fresh list on every parse, so a missing or non-array "shows" leaves an empty list
        // rather than null.
        shows = new ArrayList<>();
        JSONArray array = json.optJSONArray(SHOWS_KEY);
        for (int i = 0; array != null && i < array.length(); i++) {
            // getJSONObject throws if an element is not an object, and then the whole parse fails.
            shows.add(new ShowModel(array.getJSONObject(i)));
        }
    }

    public List<ShowModel> getAllShows() {
        // Returns this model's own list, so a caller that changes it changes the model.
        return shows;
    }
}
