/*
 * Reads the preroll's audio URL from the server's JSON and uses it as the model's identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preroll ad that the server's answer to a play may carry.
 */
public class PrerollModel extends Model {

    public static final Parcelable.Creator<PrerollModel> CREATOR = new Parcelable.Creator<PrerollModel>() {
        @Override
        public PrerollModel createFromParcel(Parcel parcel) {
            return new PrerollModel(parcel);
        }

        @Override
        public PrerollModel[] newArray(int size) {
            return new PrerollModel[size];
        }
    };

    private static final String AUDIO_URL_KEY = "audioUrl";

    private String audioUrl;

    public PrerollModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected PrerollModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Null whenever audioUrl is null.
        return audioUrl;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // A missing key or a JSON null gives null, but an empty string passes through as empty,
        // since nullifyIfNull maps only null and the text null.
        audioUrl = nullifyIfNull(json.optString(AUDIO_URL_KEY, null));
    }

    /** The preroll audio, or null or empty for none. */
    public String getAudioUrl() {
        return audioUrl;
    }
}
