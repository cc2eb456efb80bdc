/*
 * Requests the home tiles of one station. The station id is its only argument, and the reply is
 * parsed into a FeedModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeTilesRequest extends ModelRequest {

    private String _currentStationId;

    public HomeTilesRequest(String currentStationId) {
        _currentStationId = currentStationId;
    }

    /**
     * This form also stores a source value in the inherited _sourceValue field.
     */
    public HomeTilesRequest(String currentStationId, String sourceValue) {
        _currentStationId = currentStationId;
        _sourceValue = sourceValue;
    }

    @Override
    protected String getRequestType() {
        return "homeTiles";
    }

    @Override
    public ModelRequest copyFresh() {
        // The copy is built from the station id alone, so a source value given to the two-argument
        // constructor is not carried over.
        return new HomeTilesRequest(_currentStationId);
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return new FeedModel(json);
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put("stationId", _currentStationId);
        } catch (JSONException e) {
            // The error is printed, and the args object is returned without the station id.
            e.printStackTrace();
        }
        return args;
    }
}
