/*
 * Shows one side page's list in a GenericListFragment, with the page type taken from the intent's
 * PAGE_TYPE key. onCreate builds the fragment from that type and the page source, and the base
 * class later asks it for its scroll view. Player updates leave this page as it is.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.fragments.GenericListFragment;

/**
 * Hosts GenericListFragment for a side page: the favourites, the reminders or the schedule, as
 * the intent's PAGE_TYPE names it.
 */
public class GenericListActivity extends DrawerBaseActivity {

    public static final String PAGE_TYPE = "com.sollavo.activities.GenericListActivity.PAGE_TYPE";

    private GenericListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_list);
        // getDrawerItemType reads PAGE_TYPE again on each call, so the fragment and a toolbar
        // title taken from the client features follow the same key.
        fragment = GenericListFragment.newInstance(getDrawerItemType(), getPageSourceValue());
        // commitNow attaches the fragment before onCreate returns, so getScrollView can reach it
        // straight away.
        getSupportFragmentManager().beginTransaction().replace(R.id.list_fragment, fragment).commitNow();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.fromKey(getIntent().getStringExtra(PAGE_TYPE));
    }

    @Override
    protected RecyclerView getScrollView() {
        // Null until onCreate has made the fragment.
        return fragment != null ? fragment.getScrollView() : null;
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isOnAir) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
    }
}
