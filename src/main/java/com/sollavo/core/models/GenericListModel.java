/*
 * Parses a mixed list from JSON: an identifier under the key "GenericList id" and an "Items" array
 * whose entries become ListModel or ListStationModel objects, kept together as base Model
 * references. The identifier is also the value of generateIdentifier, and the Parcelable CREATOR
 * reaches the private Parcel constructor.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericListModel extends Model {

    private static final String GENERIC_LIST_ID = "GenericList id";
    private static final String ITEMS = "Items";

    public static final Parcelable.Creator<GenericListModel> CREATOR = new Parcelable.Creator<GenericListModel>() {
        @Override
        public GenericListModel createFromParcel(Parcel parcel) {
            return new GenericListModel(parcel);
        }

        @Override
        public GenericListModel[] newArray(int size) {
            return new GenericListModel[size];
        }
    };

    private String genericID;
    private ArrayList<Model> listItems;

    public GenericListModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    private GenericListModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        return genericID;
    }

    public ArrayList<Model> getListItems() {
        return listItems;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        genericID = jsonObject.optString(GENERIC_LIST_ID);
        // The list is recreated on each call, so items never accumulate across repeated parses; a
        // missing or empty "Items" array leaves it empty rather than null.
        listItems = new ArrayList<>();
        JSONArray itemsArray = jsonObject.optJSONArray(ITEMS);
        if (itemsArray != null && itemsArray.length() != 0) {
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject object = itemsArray.getJSONObject(i);
                // getJSONObject throws JSONException when an entry is not an object, and getString
                // throws when it lacks "type"; "list" builds a ListModel and any other value
                // builds a ListStationModel.
                if (object.getString("type").equals("list")) {
                    listItems.add(new ListModel(object));
                } else {
                    listItems.add(new ListStationModel(object));
                }
            }
        }
    }

}
