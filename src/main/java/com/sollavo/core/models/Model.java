package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every server model. It keeps the JSON it was parsed from: its parcel form and its
 * toString() are that JSON text, and subclasses parse their fields only in setJSONObject.
 */
public abstract class Model implements Parcelable {

    /** The reply's dataHash, set by ModelRequestAsyncHandler. */
    public String dataHash;

    protected JSONObject _json;

    public Model() {
        _json = new JSONObject();
    }

    public Model(JSONObject json) throws JSONException {
        setJSONObject(json);
    }

    protected Model(Parcel in) {
        String text = in.readString();
        dataHash = in.readString();
        try {
            setJSONObject(new JSONObject(text));
        } catch (JSONException e) {
            Logger.logE("Model: bad parcel JSON", e);
            _json = new JSONObject();
        }
    }

    public void setJSONObject(JSONObject json) throws JSONException {
        _json = json;
    }

    protected abstract String generateIdentifier();

    protected static String nullifyIfNull(String s) {
        return (s == null || s.equals("null")) ? null : s;
    }

    @Override
    public String toString() {
        return _json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
        dest.writeString(dataHash);
    }
}
