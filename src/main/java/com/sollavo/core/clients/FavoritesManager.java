package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The shows the user liked, kept on the device in the order they were liked.
 */
public class FavoritesManager {

    private static final String PREFS_NAME = "favorites";
    private static final String LIKED_SHOWS_KEY = "liked_shows";

    private static FavoritesManager instance;

    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized ArrayList<ShowModel> getLikedShows() {
        ArrayList<ShowModel> shows = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString(LIKED_SHOWS_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                shows.add(new ShowModel(new JSONObject(array.getString(i))));
            }
        } catch (JSONException e) {
            Logger.logE("FavoritesManager: bad liked shows", e);
        }
        return shows;
    }
}
