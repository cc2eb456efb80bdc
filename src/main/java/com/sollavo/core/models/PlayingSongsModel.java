/*
 * Parses the now-playing JSON into the current song, when an object is present, and a live flag
 * that is false unless the JSON says true.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the current station plays now.
 */
public class PlayingSongsModel extends Model {

    public static final Parcelable.Creator<PlayingSongsModel> CREATOR = new Parcelable.Creator<PlayingSongsModel>() {
        @Override
        public PlayingSongsModel createFromParcel(Parcel parcel) {
            return new PlayingSongsModel(parcel);
        }

        @Override
        public PlayingSongsModel[] newArray(int size) {
            return new PlayingSongsModel[size];
        }
    };

    private static final String CURRENT_SONG_KEY = "currentSong";
    private static final String IS_LIVE_KEY = "isLive";

    private SongModel currentSong;
    private boolean isLive;

    public PlayingSongsModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected PlayingSongsModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Borrows the song's own identifier, so the identifier follows the current song alone;
        // null when there is no current song.
        return currentSong != null ? currentSong.generateIdentifier() : null;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        JSONObject songJson = json.optJSONObject(CURRENT_SONG_KEY);
        // A missing or non-object currentSong leaves null rather than an empty song.
        currentSong = songJson != null ? new SongModel(songJson) : null;
        // optBoolean also accepts the strings true and false; anything else gives false.
        isLive = json.optBoolean(IS_LIVE_KEY, false);
    }

    /** Null when no song plays (talk, or nothing known). */
    public SongModel getCurrentSong() {
        return currentSong;
    }

    public boolean getIsLive() {
        return isLive;
    }
}
