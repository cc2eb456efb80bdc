/*
 * Asks the server for the show on air now at one given station and parses the reply's data as a
 * single show.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the show a station has on air now.
 */
public class CurrentShowRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getCurrentShow";

    private final String stationId;

    public CurrentShowRequest(String stationId) {
        this.stationId = stationId;
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            // Setting stationId here stops ModelRequest from filling in the current station; a
            // null id removes the key, so the current station is used after all.
            args.put("stationId", stationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new ShowModel(data);
    }

    @Override
    public ModelRequest copyFresh() {
        // A new instance for the same station, with no cached params and no handler yet.
        return new CurrentShowRequest(stationId);
    }
}
