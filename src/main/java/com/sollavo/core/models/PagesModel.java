/*
 * Parses a station's pages array into PageModel objects in the server's order, and looks pages up
 * by type, by type and source, or by type and param name. Every lookup walks the list in order and
 * settles on the first match.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one station, in the order the server gives them.
 */
public class PagesModel extends Model {

    public static final Parcelable.Creator<PagesModel> CREATOR = new Parcelable.Creator<PagesModel>() {
        @Override
        public PagesModel createFromParcel(Parcel parcel) {
            return new PagesModel(parcel);
        }

        @Override
        public PagesModel[] newArray(int size) {
            return new PagesModel[size];
        }
    };

    static final String PAGES_KEY = "pages";

    private List<PageModel> pages;

    public PagesModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected PagesModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // A fresh list each call, so a missing pages array leaves an empty list and every lookup
        // returns null.
        pages = new ArrayList<>();
        JSONArray array = json.optJSONArray(PAGES_KEY);
        for (int i = 0; array != null && i < array.length(); i++) {
            pages.add(new PageModel(array.getJSONObject(i)));
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }

    /**
     * The first page of that type, or null.
     */
    public PageModel getPage(PageModel.Type type) {
        for (PageModel page : pages) {
            // Compares by identity; a page with an unknown type key holds a null type, so
            // getPage(null) finds the first such page.
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    /**
     * The page of that type whose source is nameToDisplay; the first of that type when none is,
     * or when nameToDisplay is empty or "null".
     */
    public PageModel getPage(PageModel.Type type, String nameToDisplay) {
        if (!TextUtils.isEmpty(nameToDisplay) && !"null".equals(nameToDisplay)) {
            for (PageModel page : pages) {
                // The source must equal nameToDisplay exactly, case included; with no match, the
                // search falls back to the first page of the type.
                if (page.getType() == type && nameToDisplay.equals(page.getSource())) {
                    return page;
                }
            }
        }
        return getPage(type);
    }

    public Object getParam(PageModel.Type type, String name) {
        // Only the first page of the type is asked, even when later pages of that type carry the
        // param.
        PageModel page = getPage(type);
        return page != null ? page.getParam(name) : null;
    }
}
