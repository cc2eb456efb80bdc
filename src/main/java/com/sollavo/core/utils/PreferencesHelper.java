package com.sollavo.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Helpers on SharedPreferences: private files by name, and string lists kept as JSON arrays.
 */
public class PreferencesHelper {

    public static SharedPreferences getPreferences(String name) {
        return SollavoApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The list stored under key, or null when there is none or it cannot be read.
     */
    public static ArrayList<String> getStringArrayPref(SharedPreferences prefs, String key) {
        String json = prefs.getString(key, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<String> values = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                values.add(array.isNull(i) ? null : array.optString(i));
            }
            return values;
        } catch (JSONException e) {
            Logger.logE("PreferencesHelper: bad list under " + key, e);
            return null;
        }
    }

    /**
     * A null or empty list removes the key.
     */
    public static void setStringArrayPref(SharedPreferences prefs, String key, ArrayList<String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        if (values == null || values.isEmpty()) {
            editor.remove(key);
        } else {
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value);
            }
            editor.putString(key, array.toString());
        }
        editor.apply();
    }
}
