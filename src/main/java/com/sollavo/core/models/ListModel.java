/*
 * Represents a list entry parsed from JSON, such as an item of GenericListModel's "Items" array,
 * with text, type, image and link fields plus four on/off flags. Unlike the sibling models it does
 * not override setJSONObject: all its fields are filled inside the JSON constructor after the
 * super call, and only some of them have getters.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ListModel extends Model {

    private static final String ID = "ID";
    private static final String TYPE = "type";
    private static final String TEXT = "Text";
    private static final String FIND_ENABLED = "FindEnabled";
    private static final String FILTERABLE = "Filterable";
    private static final String EMPHASIZED = "Emphasized";
    private static final String SUBSCRIBABLE = "Subscribable";
    private static final String IMAGE_SOURCE = "ImageSource";
    private static final String INFO_LINK = "InfoLink";
    private static final String SHARE_LINK = "ShareLink";
    private static final String FAMILY = "Family";
    private static final String CHILDREN_COUNT_KEY = "ChildrenCount";

    public static final Parcelable.Creator<ListModel> CREATOR = new Parcelable.Creator<ListModel>() {
        @Override
        public ListModel createFromParcel(Parcel parcel) {
            return new ListModel(parcel);
        }

        @Override
        public ListModel[] newArray(int size) {
            return new ListModel[size];
        }
    };

    private String listID;
    private String text;
    private String listType;
    private boolean filterable;
    private boolean emphasized;
    private boolean subscribable;
    private boolean findEnabled;
    private String imageSource;
    private String infoLink;
    private String shareLink;
    private String family;
    private String childrenCount;


    /**
     * Leaves every string field null and every flag false.
     */
    public ListModel() {

    }

    public ListModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        listID = jsonObject.optString(ID);
        listType = jsonObject.optString(TYPE);
        text = jsonObject.optString(TEXT);
        // Flags are true only for the exact string "1"; a missing key gives an empty string, and a
        // JSON boolean true reads as "true", so both produce false.
        findEnabled = jsonObject.optString(FIND_ENABLED).equals("1");
        filterable = jsonObject.optString(FILTERABLE).equals("1");
        emphasized = jsonObject.optString(EMPHASIZED).equals("1");
        subscribable = jsonObject.optString(SUBSCRIBABLE).equals("1");
        imageSource = jsonObject.optString(IMAGE_SOURCE);
        infoLink = jsonObject.optString(INFO_LINK);
        shareLink = jsonObject.optString(SHARE_LINK);
        family = jsonObject.optString(FAMILY);
        // The child count is kept as the raw string, empty when absent, without numeric parsing.
        childrenCount = jsonObject.optString(CHILDREN_COUNT_KEY);
    }

    /**
     * This constructor assigns none of ListModel's fields itself.
     */
    private ListModel(Parcel parcel) {
        super(parcel);
    }

    /**
     * The identifier is the "ID" value, which is an empty string when the key was missing and null
     * after the no-argument constructor.
     */
    @Override
    protected String generateIdentifier() {
        return listID;
    }

    public String getChildrenCount() {
        return childrenCount;
    }

    public String getImageSource() {
        return imageSource;
    }

    public String getListID() {
        return listID;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return listType;
    }
}
