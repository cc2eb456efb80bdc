/*
 * Loads one server list by its id through GenericListRequest and shows its models in a
 * RecyclerView, with a loading indicator, an empty view and the base class's error view with
 * retry. A free-text search id carries the searched text, which is decoded, saved to the
 * recent-search suggestions and used as a fallback title. Clicks come back from the adapter: a
 * station the client knows is made current and played live before returning to the main tabs, a
 * station with an info link opens it in WebActivity, and a list row starts another BrowseActivity
 * on that list. The items list is shared with the adapter, so notifyDataSetChanged must follow
 * each change to it.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.BrowseListAdapterV2;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.v2.utils.RecentQueriesProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of stations and lists: the server's generic list "genericID" (a free-text search when
 * "search_activity" is set), shown by BrowseListAdapterV2. A list row opens its own page; a
 * station of the client plays live on the main screen, any other opens its page on the web.
 */
public class BrowseActivity extends TrackableActivity implements BrowseListAdapterV2.OnClickListener {

    public static final String GENERIC_ID = "genericID";
    public static final String SEARCH_ACTIVITY = "search_activity";
    public static final String MAIN_BROWSE_ACTIVITY = "main_browse_activity";
    /**
     * A search id is this prefix, then the text with each "$" doubled, then one closing character.
     */
    private static final String SEARCH_PREFIX = "$FreeTextSearch$Text=";

    /**
     * The adapter holds this same list, so it is cleared and refilled in place instead of being
     * replaced.
     */
    private final List<Model> items = new ArrayList<>();
    private BrowseListAdapterV2 adapter;
    private RecyclerView list;
    private View loading;
    private View empty;
    private String genericId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        genericId = getIntent().getStringExtra(GENERIC_ID);
        list = findViewById(R.id.browseList);
        loading = findViewById(R.id.browseLoadingIndicator);
        empty = findViewById(R.id.browseEmptyView);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BrowseListAdapterV2(this, items, this);
        list.setAdapter(adapter);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String query = getSearchQuery();
        if (query != null) {
            new SearchRecentSuggestions(this, RecentQueriesProvider.AUTHORITY, RecentQueriesProvider.MODE)
                    .saveRecentQuery(query, null);
        }
        String title = getIntent().getStringExtra("title");
        // Title precedence: the explicit "title" extra, then the searched text, then the generic
        // search-results string.
        setToolbarTitle(title != null ? title : query != null ? query : LocaleUtils.getInstance().getString(R.string.search_results_title));
        load();
    }

    /** The searched text of a free-text search ("$$" stands for "$"), else null. */
    private String getSearchQuery() {
        // A query exists only when the search flag is set and the id starts with the search
        // prefix.
        if (!getIntent().getBooleanExtra(SEARCH_ACTIVITY, false) || genericId == null || !genericId.startsWith(SEARCH_PREFIX)) {
            return null;
        }
        // Drops the prefix and the last character, then undoes the doubling; e.g.
        // "$FreeTextSearch$Text=a$$b$" gives "a$b".
        return genericId.substring(SEARCH_PREFIX.length(), genericId.length() - 1).replace("$$", "$");
    }

    private void load() {
        // Each load shows the spinner and hides the empty view until the request answers.
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        new GenericListRequest(genericId).send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                items.clear();
                // Any other model type, or a null item list, leaves the list empty, which shows
                // the empty view.
                if (model instanceof GenericListModel && ((GenericListModel) model).getListItems() != null) {
                    items.addAll(((GenericListModel) model).getListItems());
                }
                showItems();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                // On failure the old items stay in place; retryMainModelRequest runs load again.
                loading.setVisibility(View.GONE);
                showErrorMessage(getString(R.string.connection_error_message));
            }
        });
    }

    private void showItems() {
        loading.setVisibility(View.GONE);
        hideErrorContainer();
        adapter.notifyDataSetChanged();
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void retryMainModelRequest() {
        load();
    }

    @Override
    protected RecyclerView getScrollView() {
        return list;
    }

    /** A station of the client becomes current and plays live on the main screen. */
    @Override
    public void onStationClickListener(Model model) {
        ListStationModel station = (ListStationModel) model;
        // The WLS id is preferred when present, else the station id; that id is matched against
        // the client's stations.
        String id = !TextUtils.isEmpty(station.getStationWLS()) ? station.getStationWLS() : station.getStationID();
        if (isClientStation(id)) {
            StationSwitcher switcher = StationSwitcher.getInstance(null);
            // Playback starts either when the switcher reports the switch, or at once when
            // playSelectedStation returns false.
            switcher.setOnStationSwitchedListener(() -> PlaybackServiceHelper.playLive(this));
            if (!switcher.playSelectedStation(id)) {
                PlaybackServiceHelper.playLive(this);
            }
            // CLEAR_TOP returns to an existing main tabs screen in the task and closes the screens
            // above it, instead of stacking a new one over this one.
            startActivity(new Intent(this, TabsBaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (!TextUtils.isEmpty(station.getInfoLink())) {
            startActivity(WebActivity.getWebActivityIntent(this, station.getInfoLink(), station.getName(), true, false, false));
        } else {
            // With neither a client station nor an info link, only the station's name is shown as
            // a toast.
            Toast.makeText(this, station.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isClientStation(String id) {
        // A linear scan over the client's stations; a null id matches only a station whose id is
        // also null, since TextUtils.equals treats two nulls as equal.
        for (StationInfo info : SollavoDataStore.getInstance().getStationsInfo()) {
            if (TextUtils.equals(info.getId(), id)) {
                return true;
            }
        }
        return false;
    }

    /** A list row (tagged with its model) opens the list on a page of its own. */
    @Override
    public void onAllClickListener(View row) {
        // Rows without a ListModel tag do nothing.
        if (row.getTag() instanceof ListModel) {
            ListModel listModel = (ListModel) row.getTag();
            // The child page is neither the main browse nor a search, and it carries on the page
            // to open from this screen's intent.
            startActivity(new Intent(this, BrowseActivity.class)
                    .putExtra(GENERIC_ID, listModel.getListID())
                    .putExtra("title", listModel.getText())
                    .putExtra(MAIN_BROWSE_ACTIVITY, false)
                    .putExtra(SEARCH_ACTIVITY, false)
                    .putExtra(TabsBaseActivity.PAGE_TO_OPEN, getIntent().getStringExtra(TabsBaseActivity.PAGE_TO_OPEN)));
        }
    }
}
