/*
 * Defines the "getClientPages" request. It takes no arguments and turns its reply into a
 * PageFeatureModel. Having no fields, its fresh copy is just a new instance.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFeatureRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getClientPages";

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public ModelRequest copyFresh() {
        return new PageFeatureRequest();
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return new PageFeatureModel(json);
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }
}
