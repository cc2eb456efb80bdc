/*
 * Builds the main screen once the client config is loaded, either right away in onCreate or on the
 * config notification. Each build fills tabs and tabPages in step, sets the home grid and asks for
 * the station's home feed. Selecting a tab either shows the home list or swaps that page's
 * fragment into tab_content. Pages that are not tabs open their own screens through getPageScreen.
 * Launch and new intents route the requested page and any push link through openPage. refreshPage
 * follows on-air updates and rebuilds everything when the current station changes.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.HomeTilesRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.home.HomeAdapter;
import com.sollavo.v2.adapter.home.OnItemClickListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.GenericListFragment;
import com.sollavo.v2.fragments.PodcastsPremiumFragment;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.rating.RatingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen: the current station's name, its pages from the client config as tabs (side
 * pages in the page menu), the home page's hero and tiles, and the mini player. The page to
 * open comes in the PAGE_TO_OPEN extra.
 */
public class TabsBaseActivity extends DrawerBaseActivity implements OnItemClickListener {

    /**
     * Holds a PageModel.Type key, which openRequestedPage reads back with fromKey.
     */
    public static final String PAGE_TO_OPEN = "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN";
    private static final String RATING_TAG = "rating";
    /** The pages GenericListFragment shows. */
    private static final List<PageModel.Type> GENERIC_LIST_PAGES = Arrays.asList(PageModel.Type.FAVORITES, PageModel.Type.REMINDERS, PageModel.Type.SCHEDULE);

    private TabLayout tabs;
    private RecyclerView homeList;
    private HomeAdapter homeAdapter;
    /**
     * Kept in the same order as the tabs, so tabPages index i is tab i. openPage relies on this
     * when it selects a tab by type.
     */
    private final List<PageModel> tabPages = new ArrayList<>();
    /**
     * The station whose feed was last requested. It is cleared on failure so the next loadFeed
     * asks again.
     */
    private String feedStationId;
    /**
     * The station whose pages make the current tabs. It stays null until showConfig first runs,
     * which keeps refreshPage from rebuilding before then.
     */
    private String tabsStationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        tabs = findViewById(R.id.tabs);
        homeList = findViewById(R.id.home_list);
        homeAdapter = new HomeAdapter(this, getLifecycle());
        homeAdapter.setOnItemClickListener(this);
        homeList.setAdapter(homeAdapter);
        // Set before showConfig adds tabs, so the first tab added, which TabLayout selects, shows
        // its page through this listener.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab's tag is the PageModel that showConfig set on it.
                showTab((PageModel) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Registers before reading the config. If no config is loaded yet, notifiedModelFetched
        // builds the screen when the config notification comes.
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null) {
            showConfig();
        }
        // Handles the launch intent; onNewIntent handles later ones.
        openRequestedPage(getIntent());
        RatingDialog rating = new RatingDialog();
        // Shown only when RatingDialog says it may be shown.
        if (rating.canShowRatingDialog()) {
            rating.show(getSupportFragmentManager(), RATING_TAG);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openRequestedPage(intent);
    }

    @Override
    protected void onDestroy() {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        super.onDestroy();
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem contact = menu.findItem(R.id.contact_menu_item);
        ShowModel onAir = SollavoDataStore.getInstance().getCurrentShow();
        if (contact != null) {
            // Contact shows only when the show on air has get-in-touch details. The timer items
            // are set visible only in menus that also hold the contact item.
            contact.setVisible(onAir != null && onAir.getGetInTouch() != null);
            menu.findItem(R.id.sleep_timer_menu_item).setVisible(true);
            menu.findItem(R.id.alarm_menu_item).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** "Get in touch" opens the contact details of the show on air; the timers their pages. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.contact_menu_item) {
            // Reads the current show again at tap time. onPrepareOptionsMenu shows this item only
            // while that show exists.
            startActivity(GetInTouchActivity.getIntent(this, SollavoDataStore.getInstance().getCurrentShow()));
            return true;
        }
        if (item.getItemId() == R.id.sleep_timer_menu_item) {
            startActivity(new Intent(this, SleepTimerActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.alarm_menu_item) {
            startActivity(new Intent(this, AlarmSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected RecyclerView getScrollView() {
        return homeList;
    }

    /** The station's name, its tab pages, and the home feed of the current station. */
    private void showConfig() {
        setToolbarTitle(SollavoDataStore.getInstance().getCurrentStationName());
        // With no pages model the loop below runs over an empty list and no tabs are made.
        PagesModel pages = SollavoDataStore.getInstance().getClientFeatures().getPagesModel();
        tabsStationId = SollavoDataStore.getInstance().getCurrentStationId();
        // Clears both lists together so their indexes stay aligned after a rebuild.
        tabPages.clear();
        tabs.removeAllTabs();
        for (PageModel page : pages != null ? pages.getPages() : new ArrayList<PageModel>()) {
            // Side pages are left out of the tabs.
            if (!page.isItSidePage()) {
                tabPages.add(page);
                tabs.addTab(tabs.newTab().setText(page.getTitle(this)).setTag(page));
            }
        }
        // Redraws the menu so the contact item matches the new config.
        invalidateOptionsMenu();
        // the tiles share the rows by the client's columns; the hero takes a whole row
        final int columns = Math.max(1, SollavoDataStore.getInstance().getClientFeatures().getNumOfColumns());
        GridLayoutManager grid = new GridLayoutManager(this, columns);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return homeAdapter.isHeader(position) ? columns : 1;
            }
        });
        homeList.setLayoutManager(grid);
        // the hero asks for its ad where the client offers extra ads, unless the user is subscribed
        homeAdapter.setAllowAdRequest(SollavoDataStore.getInstance().getClientFeatures().isExtraAdAvailable()
                && !PreferenceSettings.getInstance().isSubscriptionValid());
        // Does nothing if this station's feed was already requested.
        loadFeed();
    }

    /** Asks for the current station's home feed, unless it is the one shown. */
    private void loadFeed() {
        final String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        // TextUtils.equals treats two nulls as equal, so a null station sends no request while no
        // feed has been asked for.
        if (TextUtils.equals(stationId, feedStationId)) {
            return;
        }
        // Set before the response arrives, so calls made while a request is pending don't send
        // another.
        feedStationId = stationId;
        new HomeTilesRequest(stationId).send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                hideErrorContainer();
                homeAdapter.setFeeds((FeedModel) model, true);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                // Lets the retry or a later refresh ask for the same station again.
                feedStationId = null;
                showErrorMessage(getString(R.string.connection_error_message));
            }
        });
    }

    @Override
    protected void retryMainModelRequest() {
        // Forces a config fetch. When that call returns a config, the feed is asked for again,
        // which succeeds past the station check because the failure cleared feedStationId.
        if (SollavoDataStore.getInstance().getClientFeatures(true) != null) {
            loadFeed();
        }
    }

    /**
     * The home list for the home page; the page's fragment in the tab content for the podcasts
     * and the videos (with the page's source), the premium podcasts (the page's source, the
     * default SKU), the recent shows, and the favourites, reminders and schedule.
     */
    private void showTab(PageModel page) {
        boolean isHome = page != null && page.getType() == PageModel.Type.HOME;
        // A null page or any page other than home hides the home list.
        homeList.setVisibility(isHome ? View.VISIBLE : View.GONE);
        Fragment fragment = null;
        if (page != null && (page.getType() == PageModel.Type.PODCAST || page.getType() == PageModel.Type.VIDEOS)) {
            fragment = new VideosFragment();
            Bundle args = new Bundle();
            args.putString(BaseFragment.SOURCE_ARG, page.getSource());
            fragment.setArguments(args);
        } else if (page != null && page.getType() == PageModel.Type.PODCAST_PREMIUM) {
            fragment = new PodcastsPremiumFragment();
        } else if (page != null && page.getType() == PageModel.Type.RECENTSHOWS) {
            fragment = new RecentShowsFragment();
        } else if (page != null && GENERIC_LIST_PAGES.contains(page.getType())) {
            fragment = GenericListFragment.newInstance(page.getType(), page.getSource());
        }
        // The fragment currently in the tab content, if any, from a previous tab.
        View content = findViewById(R.id.tab_content);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.tab_content);
        if (fragment != null) {
            // Runs the swap at once, and still runs after state has been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, fragment).commitNowAllowingStateLoss();
        } else if (shown != null) {
            // When the page has no fragment, as for home, the previous tab's fragment is removed
            // so it does not stay behind.
            getSupportFragmentManager().beginTransaction().remove(shown).commitNowAllowingStateLoss();
        }
        content.setVisibility(fragment != null ? View.VISIBLE : View.GONE);
    }

    /** The toolbar's search opens the search page with the query. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem search = menu.findItem(R.id.search_menu_item);
        if (search != null && search.getActionView() instanceof SearchView) {
            final SearchView searchView = (SearchView) search.getActionView();
            searchView.setQueryHint(getString(R.string.search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Passes the drawer type's key, HOME here, as the page to open.
                    startActivity(new Intent(TabsBaseActivity.this, SearchActivity.class)
                            .setAction(Intent.ACTION_SEARCH)
                            .putExtra(SearchManager.QUERY, query)
                            .putExtra(PAGE_TO_OPEN, getDrawerItemType().getKey()));
                    // Returning true marks the submit as handled here after collapsing the field.
                    search.collapseActionView();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves text changes to SearchView's default handling.
                    return false;
                }
            });
        }
        // the Cast button, where the config casts and the Cast framework loads; otherwise playback stays local
        if (SollavoDataStore.getInstance().isChromecastEnabled()) {
            try {
                // If the Cast framework can't load, this throws, so the button stays hidden and
                // the error is logged.
                CastContext.getSharedInstance(this);
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item).setVisible(true);
            } catch (Exception e) {
                Logger.logE("TabsBaseActivity: no Cast framework", e);
            }
        }
        return true;
    }

    /** Selects the tab, or opens the side page, that the intent's PAGE_TO_OPEN names. */
    private void openRequestedPage(Intent intent) {
        // A null type opens nothing. The deep link is handled after the requested page, so the
        // link's page is opened last.
        PageModel.Type type = PageModel.Type.fromKey(intent.getStringExtra(PAGE_TO_OPEN));
        if (type != null) {
            openPage(type, false);
        }
        openDeepLink(intent.getStringExtra(SplashActivity.NOTIFICATION_PARAMS));
    }

    /**
     * A push message's link: its station becomes the current one, then its page or its web link
     * opens.
     */
    private void openDeepLink(String params) {
        if (params == null) {
            return;
        }
        try {
            JSONObject link = new JSONObject(params);
            // The null fallback gives null when the key is missing, and isEmpty then skips the
            // switch.
            String station = link.optString("station", null);
            // Only a station the store knows, index 0 or more, becomes current. showConfig
            // rebuilds the tabs first, so the link's page is looked up among that station's tabs.
            if (!TextUtils.isEmpty(station) && SollavoDataStore.getInstance().getStationIndex(station) >= 0) {
                SollavoDataStore.getInstance().setCurrentStation(station);
                showConfig();
            }
            PageModel.Type page = PageModel.Type.fromKey(link.optString("page", null));
            // "link" is preferred, then "clickurl", then empty; for example, a message with only
            // "clickurl" opens that URL.
            String url = link.optString("link", link.optString("clickurl", ""));
            // A named page wins over a URL when the message carries both.
            if (page != null) {
                openPage(page, false);
            } else if (!TextUtils.isEmpty(url)) {
                startActivity(WebActivity.getWebActivityIntent(this, url, null, true, false, false));
            }
        } catch (JSONException e) {
            // A message that is not valid JSON is logged and otherwise ignored.
            Logger.logE("TabsBaseActivity: bad push link " + params, e);
        }
    }

    @Override
    public void openPage(PageModel.Type type, boolean isSide) {
        // The first tab whose page has this type is selected; tab indexes follow tabPages.
        for (int i = 0; i < tabPages.size(); i++) {
            if (tabPages.get(i).getType() == type) {
                tabs.selectTab(tabs.getTabAt(i));
                return;
            }
        }
        // Otherwise the page's own screen opens; types with no screen open nothing.
        Intent screen = getPageScreen(type);
        if (screen != null) {
            startActivity(screen);
        }
    }

    /** The screen of a page that is not a tab; null while it has none. */
    protected Intent getPageScreen(PageModel.Type type) {
        switch (type) {
            case CHART:
                return new Intent(this, ChartActivity.class);
            case CAR:
                return new Intent(this, CarModeActivity.class);
            case CHAT:
                return new Intent(this, ChatActivity.class);
            case RECORD:
                return new Intent(this, RecordVoiceActivity.class);
            case FAVORITES:
            case REMINDERS:
            case SCHEDULE:
                return new Intent(this, GenericListActivity.class).putExtra(GenericListActivity.PAGE_TYPE, type.getKey());
            case RECENTSHOWS:
                return new Intent(this, RecentShowsActivity.class);
            case SUBSCRIPTION:
                // The SKU name is the source of the config's subscription page.
                return new Intent(this, PremiumPodcastsActivity.class).putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY,
                        SollavoDataStore.getInstance().getClientFeatures().getPageModel(type).getSource());
            default:
                return null;
        }
    }

    @Override
    public void notifiedModelFetched(String notificationName, Object model) {
        // The superclass handles the notification first.
        super.notifiedModelFetched(notificationName, model);
        if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(notificationName)) {
            showConfig();
        }
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isOnAir) {
        // Refreshes the contact item for the new show on air.
        invalidateOptionsMenu();
        // A null show keeps the adapter's last show, while the song is passed on even when null.
        if (show != null) {
            homeAdapter.setCurrentShow(show);
        }
        homeAdapter.setPlayingSong(song);
        setToolbarTitle(SollavoDataStore.getInstance().getCurrentStationName());
        // a switched station brings its own pages
        if (tabsStationId != null && !TextUtils.equals(tabsStationId, SollavoDataStore.getInstance().getCurrentStationId())) {
            showConfig();
        }
        loadFeed();
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
    }

    /** A tile opens what its type says: its page, its web page, or its show. */
    @Override
    public void onTileClick(TileModel tile, int position, View itemView) {
        // Checked in order: the page type, then a web tile with a source URL, then the tile's
        // show, then its click URL. For example, a web tile with no source URL but a click URL
        // plays its show if it has one, and otherwise opens the click URL.
        if (tile.getPageType() != null) {
            openPage(tile.getPageType(), false);
        } else if (tile.getType() == TileModel.Type.WEB && !TextUtils.isEmpty(tile.getSourceUrl())) {
            startActivity(WebActivity.getWebActivityIntent(this, tile.getSourceUrl(), tile.getTileTitle(this), true, false, false));
        } else if (tile.getShow() != null) {
            play(tile.getShow());
        } else if (!TextUtils.isEmpty(tile.getClickUrl())) {
            startActivity(WebActivity.getWebActivityIntent(this, tile.getClickUrl(), tile.getTileTitle(this), true, false, false));
        }
    }

    @Override
    public void onLongTileClick(TileModel tile, int position, View itemView) {
        // A long press does the same as a tap.
        onTileClick(tile, position, itemView);
    }

    @Override
    public void onHeroClick(ShowModel show, View heroView) {
        if (show != null) {
            play(show);
        }
    }

    private void play(ShowModel show) {
        // A live show plays the station stream and records no played show. Any other show plays
        // and is kept in PlaybackDataStore as the played show.
        if (show.isLive()) {
            PlaybackServiceHelper.playLive(this);
        } else {
            PlaybackServiceHelper.play(this, show);
            PlaybackDataStore.getInstance().setPlayedShow(show);
        }
        refreshMiniPlayer();
    }
}
