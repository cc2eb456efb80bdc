/*
 * Keeps the post and show lists shared by the full player in one process-wide instance and builds
 * the list adapter for it. Callers store content with setPosts or setShows, then call setupList
 * with a listener and player type. For non-live players, setupList makes a new GenericListAdapter
 * filled with a copy of the stored posts. For the live player it clears the listener and posts and
 * returns null.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.ArrayList;
import java.util.Objects;

public class FullPlayerUtils {
    private static FullPlayerUtils instance;

    private ArrayList<PostModel> posts;
    private ArrayList<ShowModel> shows;
    private GenericListAdapter.GenericListListener listener;

    private GenericListAdapter adapter;

    private MiniPlayerView.PlayerType playerType;

    private FullPlayerUtils() {
    }

    /**
     * Needs a listener already set; a null listener throws NullPointerException with the message
     * given here. A new adapter replaces the stored one on each call.
     */
    private GenericListAdapter getAdapter(Context applicationContext) {
        Objects.requireNonNull(listener, "Listener cannot be null. Set OnPostsClickListener first");
        adapter = new GenericListAdapter(applicationContext, -1, null, PageModel.Type.VIDEOS, listener);
        onUpdated(posts);
        return adapter;
    }

    public static FullPlayerUtils getInstance() {
        // Created lazily on first request; every later call returns that same object.
        if (instance == null) {
            instance = new FullPlayerUtils();
        }
        return instance;
    }

    private void onUpdated(ArrayList<PostModel> posts) {
        if (posts != null) {
            // The adapter gets a shallow copy, so later changes to the stored list do not change
            // its items, while the PostModel objects stay shared. With null posts, no items are
            // set.
            adapter.setItems((ArrayList) posts.clone());
        }
    }

    private void setPlayerType(MiniPlayerView.PlayerType playerType) {
        this.playerType = playerType;
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    public ArrayList<ShowModel> getShows() {
        return shows;
    }

    public void setListener(GenericListAdapter.GenericListListener listener) {
        this.listener = listener;
    }

    public void setPosts(ArrayList<PostModel> posts) {
        this.posts = posts;
    }

    public void setShows(ArrayList<ShowModel> shows) {
        this.shows = shows;
    }

    /**
     * Returns null for LIVEPLAYER, so callers must handle a missing adapter. For any other type,
     * call setPosts first, or the new adapter starts with no items.
     */
    public GenericListAdapter setupList(Context context, GenericListAdapter.GenericListListener listener, MiniPlayerView.PlayerType playerType) {
        GenericListAdapter listAdapter = null;
        if (playerType == MiniPlayerView.PlayerType.LIVEPLAYER) {
            this.listener = null;
            posts = null;
        } else {
            setListener(listener);
            setPlayerType(playerType);
            listAdapter = getAdapter(context);
        }
        return listAdapter;
    }
}
