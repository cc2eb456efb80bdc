/*
 * Sends this device's push token and whether pushes are enabled for it; nothing is parsed from the
 * reply.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device's push token with the server.
 */
public class PushRegistrationRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "registerPush";

    private final String token;
    private final boolean enabled;

    public PushRegistrationRequest(String token, boolean enabled) {
        this.token = token;
        this.enabled = enabled;
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            // A null token removes the key rather than sending JSON null, while enabled is always
            // present.
            args.put("token", token);
            args.put("enabled", enabled);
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
        // Same token and flag; the new instance builds its own params.
        return new PushRegistrationRequest(token, enabled);
    }
}
