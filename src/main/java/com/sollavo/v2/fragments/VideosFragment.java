package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bralevio.v2.rc.R;
import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.adapter.VideosListAdapter;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;

/**
 * The posts of one source (the "source" argument, else the page's source), loaded through
 * SollavoDataStore.getPosts and shown by a VideosListAdapter. A tap keeps the post among the
 * recent ones and opens it: a video in the YouTube app or the web page, anything else in the
 * expanded player. Voice results open a PodcastsResultFragment in this page's place.
 */
public class VideosFragment extends BaseFragment implements GenericListAdapter.GenericListListener,
        SwipeRefreshLayout.OnRefreshListener {

    /** The argument with the title of a results page. */
    public static final String TITLE_ARG = "title";

    /** What the list shows; VideosListAdapter implements it. */
    public interface Updatable {
        void onSearchShow(String newText);

        void onShowSearch(ArrayList<String> recognitionResults);

        void onUpdated(PostsModel model);
    }

    /** True while the page is the one shown. */
    protected boolean isActuallyVisible;
    /** The host screen. */
    protected PlayerBaseActivity parent;

    private Updatable updatable;
    private RecyclerView videosList;
    private SwipeRefreshLayout swipe;
    private View empty;
    private View progressBar;
    private String notificationName;

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS;
    }

    protected String getNotificationType() {
        return SollavoDataStore.PODCAST_POSTS_NOTIFICATION;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof PlayerBaseActivity) {
            parent = (PlayerBaseActivity) context;
        }
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        videosList = view.findViewById(R.id.videosList);
        videosList.setLayoutManager(new LinearLayoutManager(getContext()));
        VideosListAdapter adapter = new VideosListAdapter(requireContext(), this);
        updatable = adapter;
        videosList.setAdapter(adapter);
        empty = view.findViewById(R.id.emptyView);
        view.findViewById(R.id.clearFilters).setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.loadingProgressBar);
        swipe = view.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.accent));
        swipe.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActuallyVisible = !isHidden();
        // the data store names the list by its type's notification, source and filter (none)
        notificationName = getNotificationType() + getPageSourceValue() + null;
        SollavoDataStore.getInstance().registerListener(this, notificationName);
        loadVideos(false);
    }

    @Override
    public void onPause() {
        SollavoDataStore.getInstance().unregisterListener(this, notificationName);
        isActuallyVisible = false;
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isActuallyVisible = !hidden && isResumed();
    }

    /** The stored list at once, if any; a fresh one follows through notifiedModelFetched. */
    private void loadVideos(boolean force) {
        PostsModel stored = SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), force);
        if (stored != null && !force) {
            setVideos(stored);
        }
    }

    /** Shows the posts of the model; the empty view shows when it has none. */
    protected void setVideos(PostsModel videos) {
        if (getView() == null) {
            return;
        }
        updatable.onUpdated(videos);
        progressBar.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        hideErrorContainer();
        boolean isEmpty = videosList.getAdapter().getItemCount() == 0;
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        String title = getArguments() != null ? getArguments().getString(TITLE_ARG) : null;
        if (title != null && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /** Looks for the posts whose titles were said: one opens, several show as results. */
    public void onShowSearch(ArrayList<String> recognitionResults) {
        updatable.onShowSearch(recognitionResults);
    }

    /** Narrows the list to the posts whose titles hold the text. */
    protected void doSearch(String query) {
        updatable.onSearchShow(query);
    }

    @Override
    public void searchProcessing(String query) {
        AnalyticsHelper.searchSearch("ondemand");
        doSearch(query);
    }

    @Override
    public void onRefresh() {
        AnalyticsHelper.refreshContentEvent(getClass());
        loadVideos(true);
    }

    @Override
    protected void retryMainModelRequest() {
        progressBar.setVisibility(View.VISIBLE);
        loadVideos(true);
    }

    @Override
    public void notifiedModelFetched(String name, Object model) {
        if (name.equals(notificationName) && model instanceof PostsModel) {
            setVideos((PostsModel) model);
        }
    }

    @Override
    public void notifiedModelFetchFailed(String name, Throwable error) {
        if (name.equals(notificationName) && getView() != null) {
            progressBar.setVisibility(View.GONE);
            swipe.setRefreshing(false);
            showErrorMessage(getString(R.string.connection_error_message));
        }
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isOnAir) {
    }

    @Override
    public RecyclerView getScrollView() {
        return videosList;
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
    }

    @Override
    public void onItemClick(Model model, int index) {
        onItemClick(model, null, index);
    }

    @Override
    public void onItemClick(Model model, View view, int index) {
        if (model instanceof PostModel) {
            onPostClicked((PostModel) model, view, index);
        }
    }

    /**
     * Keeps the post among the recent ones, then opens it: a video in the YouTube app when it is
     * installed, else its web page; any other post in the expanded player, which plays it.
     */
    protected void onPostClicked(PostModel post, View view, int position) {
        AnalyticsHelper.ondemandItemSelected(position);
        PreferenceSettings.getInstance().writePostToRecentList(post);
        Context context = requireActivity();
        Intent intent;
        if (post.getType() == PostModel.Type.VIDEO) {
            PlaybackServiceHelper.stop(context.getApplicationContext());
            intent = YouTubeIntents.isYouTubeInstalled(context)
                    ? ExpandedPlayerActivity.getVideoIntent(context, post.getClickURL(), post.getTitle(), post.getSummary(), false, false, false)
                    : WebActivity.getWebActivityIntent(context, post.getClickURL(), null, false, false, false);
        } else {
            intent = new Intent(context, ExpandedPlayerActivity.class)
                    .putExtra("com.sollavo.activities.expanded.AUTOPLAY", true)
                    .putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", false)
                    .putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false)
                    .putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", post.getShow())
                    .putExtra("continuousPlay", post.isContinuousPlay())
                    .putExtra("source", getPageSourceValue());
            if (post.getCalendar() != null) {
                intent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(post.getCalendar()));
            }
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
        }
        if (parent != null) {
            parent.startActivity(intent, null, true, false, false);
        } else {
            startActivity(intent);
        }
    }

    /** Opens the results of a voice search, titled by what was recognised, in this page's place. */
    @Override
    public void setPodcastsResult(String title) {
        Bundle args = new Bundle();
        args.putString(SOURCE_ARG, getPageSourceValue());
        args.putString(TITLE_ARG, title);
        PodcastsResultFragment results = new PodcastsResultFragment();
        results.setArguments(args);
        getParentFragmentManager().beginTransaction()
                .replace(getId(), results)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }
}
