/*
 * Defines the "getUserCharts" request. It sends no arguments and parses the reply into a
 * TopChartUserModel. Since it holds no state, a fresh copy is simply a new instance.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TopChartUserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartUsersRequest extends ModelRequest {

    @Override
    protected String getRequestType() {
        return "getUserCharts";
    }

    @Override
    public ModelRequest copyFresh() {
        return new ChartUsersRequest();
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return new TopChartUserModel(json);
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }
}
