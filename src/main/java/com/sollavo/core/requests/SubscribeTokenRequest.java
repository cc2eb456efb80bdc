/*
 * Sends a "purchasedItem" request with a purchase token and an account email as its two arguments.
 * createModel returns null, so no model is built from the reply. A fresh copy keeps both values.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeTokenRequest extends ModelRequest {

    private static final String TOKEN_KEY = "token";
    private static final String USER_ENAIL_KEY = "accountEmail";
    private String token;
    private String userEmail;

    public SubscribeTokenRequest(String token, String userEmail) {
        this.token = token;
        this.userEmail = userEmail;
    }

    @Override
    protected String getRequestType() {
        return "purchasedItem";
    }

    @Override
    public ModelRequest copyFresh() {
        return new SubscribeTokenRequest(token, userEmail);
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        return null;
    }

    @Override
    protected JSONObject getRequestArguments() {
        // Both values go into one args object under "token" and "accountEmail". On a JSONException
        // the error is printed, and whatever was added before it is still returned.
        JSONObject args = new JSONObject();
        try {
            args.put(TOKEN_KEY, token);
            args.put(USER_ENAIL_KEY, userEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
