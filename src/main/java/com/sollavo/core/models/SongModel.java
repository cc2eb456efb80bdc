/*
 * Reads a song's title, artist, summary and image URL from JSON into fields, each null when
 * missing. Identity rests on title and artist only: the identifier joins them, and equals and
 * hashCode compare them. The same song with another summary or image therefore counts as equal.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * A song: what plays now, or one in a post.
 */
public class SongModel extends Model {

    public static final Parcelable.Creator<SongModel> CREATOR = new Parcelable.Creator<SongModel>() {
        @Override
        public SongModel createFromParcel(Parcel parcel) {
            return new SongModel(parcel);
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };

    private static final String TITLE_KEY = "title";
    private static final String ARTIST_KEY = "artist";
    private static final String SUMMARY_KEY = "summary";
    private static final String IMAGE_URL_KEY = "imageUrl";

    private String title;
    private String artist;
    private String summary;
    private String imageUrl;

    public SongModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected SongModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Title then artist with no separator, so "Ab" + "c" and "A" + "bc" both give "Abc"; a
        // null part becomes the text "null".
        return title + artist;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // A null fallback gives null for a missing key before nullifyIfNull runs.
        title = nullifyIfNull(json.optString(TITLE_KEY, null));
        artist = nullifyIfNull(json.optString(ARTIST_KEY, null));
        summary = nullifyIfNull(json.optString(SUMMARY_KEY, null));
        imageUrl = nullifyIfNull(json.optString(IMAGE_URL_KEY, null));
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        return o instanceof SongModel && Objects.equals(title, ((SongModel) o).title)
                && Objects.equals(artist, ((SongModel) o).artist);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping hashCode consistent with it.
        return Objects.hash(title, artist);
    }
}
