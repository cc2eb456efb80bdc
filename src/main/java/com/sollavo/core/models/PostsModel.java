/*
 * Parses a posts array into PostModel objects, stamps each with its list position, and lets
 * callers copy, empty or replace that list.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The posts of one source, in list order; each post's index is its position.
 */
public class PostsModel extends Model {

    public static final Parcelable.Creator<PostsModel> CREATOR = new Parcelable.Creator<PostsModel>() {
        @Override
        public PostsModel createFromParcel(Parcel parcel) {
            return new PostsModel(parcel);
        }

        @Override
        public PostsModel[] newArray(int size) {
            return new PostsModel[size];
        }
    };

    /** The kind of list; the key is the name the server uses. */
    public enum Type {
        PODCASTS, PODCASTS_PREMIUM;

        public String getKey() {
            return name().toLowerCase();
        }
    }

    private static final String POSTS_KEY = "posts";

    private ArrayList<PostModel> posts;

    public PostsModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected PostsModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        posts = new ArrayList<>();
        JSONArray array = json.optJSONArray(POSTS_KEY);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject post = array.getJSONObject(i);
            // Writes the position into the post's own JSON object, which is part of the kept JSON,
            // so toString and the parcel also carry the indexes.
            post.put(PostModel.INDEX_KEY, i);
            posts.add(new PostModel(post));
        }
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    /**
     * A copy whose list can change apart from this one's.
     */
    public PostsModel getCopy() {
        try {
            // Reparses the JSON text, so the copy gets new lists and posts; it reflects the JSON,
            // not changes made through clearPosts or setPosts.
            return new PostsModel(new JSONObject(toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void clearPosts() {
        // Changes only the parsed list; the kept JSON, and so toString and the parcel, still hold
        // every post.
        posts.clear();
    }

    public void setPosts(ArrayList<PostModel> posts) {
        // Stores the caller's list itself, so later changes to that list show here.
        this.posts = posts;
    }
}
