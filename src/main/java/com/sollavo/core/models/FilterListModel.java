/*
 * Describes one filter option (its type, display name, image URL and description), either built
 * directly from two strings or parsed from a JSON object by setJSONObject. The JSON keys differ
 * from the field names: filterType is read from "listName" and filterShowName from "showName".
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterListModel extends Model {

    private static final String FILTER_TITLE_KEY = "listName";
    private static final String FILTER_NAME_KEY = "showName";
    private static final String FILTER_IMAGE_KEY = "imageUrl";
    private static final String FILTER_DESC_KEY = "description";

    private String filterType;
    private String filterShowName;
    private String imageUrl;
    private String description;

    /**
     * Relies on Model's no-argument constructor; imageUrl and description stay null on this path.
     */
    public FilterListModel(String listName, String showName) {
        setFilterType(listName);
        setFilterShowName(showName);
    }

    public String getDescription() {
        return description;
    }

    public String getFilterShowName() {
        return filterShowName;
    }

    public String getFilterType() {
        return filterType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setFilterShowName(String filterShowName) {
        this.filterShowName = filterShowName;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    /**
     * Returns null for every instance, so no identifier distinguishes one filter from another.
     */
    @Override
    protected String generateIdentifier() {
        return null;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // Missing keys become empty strings, replacing any values set through the two-string
        // constructor.
        filterType = jsonObject.optString(FILTER_TITLE_KEY);
        filterShowName = jsonObject.optString(FILTER_NAME_KEY);
        imageUrl = jsonObject.optString(FILTER_IMAGE_KEY);
        description = jsonObject.optString(FILTER_DESC_KEY);
    }

    public FilterListModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
