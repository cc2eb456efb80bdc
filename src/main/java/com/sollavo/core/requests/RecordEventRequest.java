/*
 * Sends one named event with a details object, always under the request type "recordEvent". The
 * constructor is private, so requests come from the three factories: a push id that was seen, a
 * volume change during a show, and any event the caller names with its own params.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records an event on the server: {"event": name, "details": {...}}.
 */
public class RecordEventRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "recordEvent";

    private final String event;
    private final JSONObject details;

    private RecordEventRequest(String event, JSONObject details) {
        this.event = event;
        this.details = details;
    }

    /** A push message of that id was seen, value times. */
    public static RecordEventRequest newPushIdRequest(String msgId, int value) {
        JSONObject details = new JSONObject();
        try {
            details.put("msgID", msgId);
            details.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new RecordEventRequest("pushId", details);
    }

    /** The volume changed by that many steps while the show played. */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int volumeDeltaSteps) {
        JSONObject details = new JSONObject();
        try {
            // show must be non-null; only its id and name go into the details, and a null value is
            // left out by put.
            details.put("showID", show.getShowID());
            details.put("showName", show.getName());
            // The signed step count is sent exactly as the caller passed it.
            details.put("volumeDelta", volumeDeltaSteps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new RecordEventRequest("volumeChanged", details);
    }

    public static RecordEventRequest getLogRequest(String eventName, JSONObject params) {
        // The params object is kept by reference, not copied, so changes the caller makes before
        // the params are built reach the server.
        return new RecordEventRequest(eventName, params);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put("event", event);
            // A null details removes the key, leaving only event and stationId in args.
            args.put("details", details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    @Override
    public Model createModel(JSONObject data) {
        return null;
    }

    @Override
    public ModelRequest copyFresh() {
        // The copy shares the same details object with this request.
        return new RecordEventRequest(event, details);
    }
}
