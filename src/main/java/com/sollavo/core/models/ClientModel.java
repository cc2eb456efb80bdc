/*
 * Wraps the server's record of this client and pulls out its client id, which also serves as the
 * model's identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This client (the app on this device) as the server knows it.
 */
public class ClientModel extends Model {

    public static final Parcelable.Creator<ClientModel> CREATOR = new Parcelable.Creator<ClientModel>() {
        @Override
        public ClientModel createFromParcel(Parcel parcel) {
            return new ClientModel(parcel);
        }

        @Override
        public ClientModel[] newArray(int size) {
            return new ClientModel[size];
        }
    };

    private static final String CLIENT_ID_KEY = "clientId";

    private String clientId;

    public ClientModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected ClientModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        return clientId;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // A missing key and a JSON null both leave clientId null, and generateIdentifier then
        // returns null too.
        clientId = nullifyIfNull(json.optString(CLIENT_ID_KEY, null));
    }

    public String getClientId() {
        return clientId;
    }
}
