/*
 * Announces that playback is starting and reads the reply's data as a preroll model.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that playback starts; its answer may carry a preroll.
 */
public class OnPlayRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "onPlay";

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        // No arguments, so ModelRequest sends args holding only the current station id, plus
        // source when it is set.
        return null;
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new PrerollModel(data);
    }

    @Override
    public ModelRequest copyFresh() {
        // The request holds no state, so a fresh copy is simply a new instance.
        return new OnPlayRequest();
    }
}
