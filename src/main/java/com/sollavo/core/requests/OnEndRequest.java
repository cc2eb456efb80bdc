/*
 * Reports the end of playback to the server with a message and an error flag; no model is made
 * from the reply.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that playback ended, or failed with the message.
 */
public class OnEndRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "onEnd";

    private final String message;
    private final boolean isError;

    public OnEndRequest(String message, boolean isError) {
        this.message = message;
        this.isError = isError;
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            // A null message removes the key, so the server then gets only isError and stationId.
            args.put("message", message);
            args.put("isError", isError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    @Override
    public Model createModel(JSONObject data) {
        // No model is built from the reply to this request.
        return null;
    }

    @Override
    public ModelRequest copyFresh() {
        // Copies the message and the flag into a new request whose params are built anew.
        return new OnEndRequest(message, isError);
    }
}
