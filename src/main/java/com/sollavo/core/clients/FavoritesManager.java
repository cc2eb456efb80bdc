/*
 * Stores liked shows and liked songs in private shared preferences, one key per kind, each a JSON
 * array whose entries are the models' JSON text. Nothing is held in memory: every query or change
 * reads the whole list back through read, and each change rewrites it through write. The methods
 * are synchronized, so their read-modify-write steps don't interleave on the shared instance.
 * apply updates the preferences in memory at once, so the next read sees the change.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The shows and songs the user liked, kept on the device in the order they were liked.
 */
public class FavoritesManager {

    private static final String PREFS_NAME = "favorites";
    private static final String LIKED_SHOWS_KEY = "liked_shows";
    private static final String LIKED_SONGS_KEY = "liked_songs";

    private static FavoritesManager instance;

    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    /** Builds a model from its stored JSON. */
    private interface Parser<M extends Model> {
        M parse(JSONObject json) throws JSONException;
    }

    private SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized ArrayList<ShowModel> getLikedShows() {
        return read(LIKED_SHOWS_KEY, ShowModel::new);
    }

    public synchronized boolean isLiked(ShowModel show) {
        return getLikedShows().contains(show);
    }

    /** Adds the show at the end of the liked ones, unless it is liked already. */
    public synchronized void like(ShowModel show) {
        ArrayList<ShowModel> shows = getLikedShows();
        // Membership uses the model's equals; with liked [A, B], like(A) writes nothing and
        // like(C) stores [A, B, C].
        if (!shows.contains(show)) {
            shows.add(show);
            write(LIKED_SHOWS_KEY, shows);
        }
    }

    public synchronized void unlike(ShowModel show) {
        ArrayList<ShowModel> shows = getLikedShows();
        // removeIf drops every entry equal to the show, and the list is rewritten only when one
        // was removed; with liked [A, B], unlike(C) writes nothing.
        if (shows.removeIf(show::equals)) {
            write(LIKED_SHOWS_KEY, shows);
        }
    }

    public synchronized ArrayList<SongModel> getLikedSongs() {
        return read(LIKED_SONGS_KEY, SongModel::new);
    }

    public synchronized boolean isLiked(SongModel song) {
        return read(LIKED_SONGS_KEY, SongModel::new).contains(song);
    }

    /** Adds the song at the end of the liked ones, unless it is liked already. */
    public synchronized void like(SongModel song) {
        ArrayList<SongModel> songs = read(LIKED_SONGS_KEY, SongModel::new);
        if (!songs.contains(song)) {
            songs.add(song);
            write(LIKED_SONGS_KEY, songs);
        }
    }

    public synchronized void unlike(SongModel song) {
        ArrayList<SongModel> songs = read(LIKED_SONGS_KEY, SongModel::new);
        if (songs.removeIf(song::equals)) {
            write(LIKED_SONGS_KEY, songs);
        }
    }

    /** Each entry of the stored array is a model's JSON text. */
    private <M extends Model> ArrayList<M> read(String key, Parser<M> parser) {
        ArrayList<M> models = new ArrayList<>();
        try {
            // A missing key reads as the empty array, giving an empty list.
            JSONArray array = new JSONArray(prefs().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // Parsing stops at the first bad entry, because the catch is outside the loop; the
                // entries before it are returned and the rest are left out of the result.
                models.add(parser.parse(new JSONObject(array.getString(i))));
            }
        } catch (JSONException e) {
            Logger.logE("FavoritesManager: bad " + key, e);
        }
        return models;
    }

    private void write(String key, ArrayList<? extends Model> models) {
        JSONArray array = new JSONArray();
        for (Model model : models) {
            // Each model is stored as its toString text, which read parses back as a JSON object,
            // so the round trip relies on that text being the model's JSON.
            array.put(model.toString());
        }
        prefs().edit().putString(key, array.toString()).apply();
    }
}
