package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's features: the page features of its stations and the app's own settings.
 */
public class ClientFeaturesModel extends PageFeatureModel {

    public static final Parcelable.Creator<ClientFeaturesModel> CREATOR = new Parcelable.Creator<ClientFeaturesModel>() {
        @Override
        public ClientFeaturesModel createFromParcel(Parcel parcel) {
            return new ClientFeaturesModel(parcel);
        }

        @Override
        public ClientFeaturesModel[] newArray(int size) {
            return new ClientFeaturesModel[size];
        }
    };

    public ClientFeaturesModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected ClientFeaturesModel(Parcel parcel) {
        super(parcel);
    }
}
