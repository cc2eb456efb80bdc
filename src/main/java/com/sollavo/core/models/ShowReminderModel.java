/*
 * Wraps one show read from the "show" key of the reminder's JSON and takes that show's identifier
 * as its own, so a reminder and the show it points at share one identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reminder the user set on a coming show.
 */
public class ShowReminderModel extends Model {

    public static final Parcelable.Creator<ShowReminderModel> CREATOR = new Parcelable.Creator<ShowReminderModel>() {
        @Override
        public ShowReminderModel createFromParcel(Parcel parcel) {
            return new ShowReminderModel(parcel);
        }

        @Override
        public ShowReminderModel[] newArray(int size) {
            return new ShowReminderModel[size];
        }
    };

    private static final String SHOW_KEY = "show";

    private ShowModel show;

    public ShowReminderModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected ShowReminderModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Null when the reminder's JSON had no show object.
        return show != null ? show.generateIdentifier() : null;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        JSONObject showJson = json.optJSONObject(SHOW_KEY);
        // A missing or non-object "show" leaves show null, which getShow and the identifier both
        // pass on.
        show = showJson != null ? new ShowModel(showJson) : null;
    }

    public ShowModel getShow() {
        return show;
    }
}
