/*
 * Lists the user's recent posts from stored preferences, with pull-to-refresh, text filtering and
 * opening a post on tap. On every resume, and on refresh when client features include this page,
 * `setVideos()` rebuilds `_videos`. When offline it keeps only posts whose show is fully
 * downloaded. It then pushes a copy to the adapter, reapplies any active search query, and toggles
 * the empty view. Search calls filter `_videos` into the adapter without changing `_videos`, and
 * the clear-filters button restores the full list. Tapped videos open in the YouTube app or a web
 * page; other posts open the expanded player.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class RecentShowsFragment extends BaseFragment implements GenericListAdapter.GenericListListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Strips a leading run of characters outside the listed letter ranges before matching, e.g.
     * "12. Morning Show" becomes "Morning Show".
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";

    Button clearFilters;
    View empty;
    private RecyclerView videosList;
    protected GenericListAdapter videosAdapter;
    SwipeRefreshLayout swipe;
    SearchView searchView;
    String filterType;

    /**
     * Full, unfiltered list. The adapter only ever receives copies or filtered subsets of it.
     */
    private ArrayList<PostModel> _videos;
    private View mProgressBar;

    private void setVideos() {
        Logger.logD("RecentShowsFragment SetVideos");
        ClientFeaturesModel clientFeatures;

        if (!ConnectionListener.getInstance().checkConnection()) {
            List<PostModel> recentPosts = PreferenceSettings.getInstance().getRecentPosts();
            // The offline branch reuses the existing list, while the online branch replaces it
            // with a new one.
            if (_videos == null) {
                _videos = new ArrayList<>();
            } else {
                _videos.clear();
            }
            // Offline: only keep shows that are fully downloaded
            for (PostModel postModel : recentPosts) {
                if (postModel.getShow() != null && ShowsDownloadManager.getInstance(getContext())
                        .getStatus(postModel.getShow()) == ShowsDownloadManager.STATUS_DOWNLOADED) {
                    _videos.add(postModel);
                }
            }
        } else {
            _videos = new ArrayList<>(PreferenceSettings.getInstance().getRecentPosts());
        }
        // An empty result empties the adapter too. setRefreshing below shows the empty view.
        update();
        if (_videos != null && _videos.size() > 0) {
            if (isAdded() && getLifecycleActivity() != null) {
                // Reapplies a non-empty query so a reload keeps the user's filter. `update()`
                // above has just shown the full list.
                if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())) {
                    showSearch(searchView.getQuery().toString());
                }
                clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                // Posts are handed to the full player only when client features enable player
                // items.
                boolean isConfigured = clientFeatures != null && clientFeatures.isPlayerItemsAvailable();
                if (isConfigured) {
                    FullPlayerUtils.getInstance().setPosts(_videos);
                }
            }
            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
        // Also sets the empty view from `_videos`: visible when the list is null or empty.
        setRefreshing(false);
    }

    protected void doSearch(String query) {
        showSearch(query);
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    @Override
    public RecyclerView getScrollView() {
        return videosList;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clearFilters) {
            // Clearing filters resets the adapter to the full `_videos` list.
            onUpdated();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(Model video, View v, int position) {
        AnalyticsHelper.recentShowsItemSelected(position);
        // This adapter is only filled with `PostModel` items, so the cast holds for its clicks.
        onPostClicked((PostModel) video, v);
    }

    protected void onPostClicked(PostModel item, View view) {
        if (item.getType() == PostModel.Type.VIDEO) {
            // Any current playback is stopped before a video opens.
            PlaybackServiceHelper.stop(getLifecycleActivity().getApplicationContext());
            boolean isYouTubeInstalled = YouTubeIntents.isYouTubeInstalled(getLifecycleActivity());
            if (isYouTubeInstalled) {
                Intent intent = ExpandedPlayerActivity.getVideoIntent(getContext(), item.getClickURL(), item.getTitle(), item.getSummary(), false, false, false);
                ((PlayerBaseActivity) getLifecycleActivity()).startActivity(intent, null, true, false, false);
            } else {
                Intent intent = WebActivity.getWebActivityIntent(getLifecycleActivity(), item.getClickURL(), null, false, false, false);
                ((PlayerBaseActivity) getLifecycleActivity()).startActivity(intent, null, true, false, false);
            }
        } else {
            // Non-video posts open the expanded player with autoplay on. The page source is
            // recorded both in the intent and in preferences.
            Intent intent = new Intent(getLifecycleActivity(), ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
            intent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", false);
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", item.getShow());
            intent.putExtra("continuousPlay", item.isContinuousPlay());
            if (item.getCalendar() != null) {
                intent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(item.getCalendar()));
            }
            intent.putExtra("source", getPageSourceValue());
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            ((PlayerBaseActivity) getLifecycleActivity()).startActivity(intent, null, true, false, false);
            getLifecycleActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    @Override
    public void onRefresh() {
        AnalyticsHelper.refreshContentEvent(this.getClass());
        // Reloads only when client features include this page. Otherwise the spinner is just
        // stopped.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            // Reloads only when client features define a page for this drawer type. In every other
            // case the spinner is just stopped.
            if (SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType()) != null) {
                setVideos();
            } else {
                setRefreshing(false);
            }
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logD("RecentShowsFragment onResume");
        // Rebuilds from stored recent posts on every resume, so a change in connectivity or
        // downloads since the last visit is reflected.
        setVideos();
        AnalyticsHelper.reportClosePost();
    }

    public void onSearchShow(String keyword) {
        Logger.logD("V adapter onSearchShow");
        // Before the first load there is nothing to filter, and the adapter is left as it is.
        if (_videos == null) {
            return;
        }
        ArrayList<PostModel> filtered = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            for (PostModel post : _videos) {
                String title = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                try {
                    // Case-insensitive substring match on the stripped title, e.g. keyword "show"
                    // matches "Morning Show". A failure on one post is printed and only that post
                    // is skipped.
                    if (title.length() >= keyword.length() && title.toLowerCase().contains(keyword.toLowerCase())) {
                        filtered.add(post);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An empty keyword restores the full list.
            filtered.addAll(_videos);
        }
        videosAdapter.setItems(new ArrayList<>(filtered));
    }

    public void onUpdated() {
        setVideos(_videos);
    }

    @Override
    protected void retryMainModelRequest() {
        // no-op
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, parent, false);
    }

    @Override
    public void notifiedModelFetchFailed(String event, Throwable error) {

    }

    @Override
    public void notifiedModelFetched(String event, Object results) {
        // no-op
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isOnAir) {
        // no-op
    }


    @Override
    public void searchProcessing(String query) {
        AnalyticsHelper.searchSearch("recentshows");
        doSearch(query);
    }

    void setRefreshing(boolean refreshing) {
        // Empty view shows when `_videos` is null or has no items. Otherwise it is hidden.
        int emptyVisibility = _videos != null && _videos.size() > 0 ? View.GONE : View.VISIBLE;
        empty.setVisibility(emptyVisibility);
        swipe.setRefreshing(refreshing);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {

        videosList = view.findViewById(R.id.videosList);
        videosList.setLayoutManager(new LinearLayoutManager(getContext()));

        // This fragment is the adapter's listener, so item taps arrive in `onItemClick(Model,
        // View, int)`.
        videosAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
        videosList.setAdapter(videosAdapter);

        filterType = "";
        clearFilters = view.findViewById(R.id.clearFilters);
        clearFilters.setText(LocaleUtils.getInstance().getString(R.string.clear_filters_title));
        clearFilters.setOnClickListener(this);

        empty = view.findViewById(R.id.emptyView);

        swipe = view.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(
                getContext(), R.color.accent));
        swipe.setOnRefreshListener(this);
        mProgressBar = view.findViewById(R.id.loadingProgressBar);
    }

    void showSearch(String query) {
        onSearchShow(query);
    }

    @Override
    public void showToast(String text) {
        // Always shows the fixed bad-request message; the `text` argument is not used.
        Toast.makeText(getContext(), LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
    }

    public void update() {
        onUpdated();
    }

    void setVideos(ArrayList<PostModel> videos) {
        if (videos != null) {
            // The adapter gets a shallow clone, so later filtering never alters `_videos`. A null
            // list leaves the adapter unchanged.
            videosAdapter.setItems((ArrayList) videos.clone());
        }
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void setPodcastsResult(String podcastsResult) {
    }

    @Override
    public void onItemClick(Model video, int position) {
    }
}
