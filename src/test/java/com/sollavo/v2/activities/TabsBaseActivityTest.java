/*
 * Exercises the main tabbed screen: home tiles, the hero slot, the mini player, the page menu, the
 * station chooser, tabs, search, the rating prompt and the premium page. Setup fetches client
 * features, builds TabsBaseActivity, awaits a filled home list plus the current show and playing
 * songs, then lays the window out at 1080 by 4000 so list rows exist as child views. Tests reach
 * content through home rows found by text, tapInPageMenu, chooseStation and the TabLayout, and
 * read started intents from the Robolectric shadow. Teardown takes the activity through pause,
 * stop and destroy before destroying the playback ServiceHost.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sollavo.v2.fragments.RecentShowsFragmentTest.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.view.NativeAdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabsBaseActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);
    private ActivityController<TabsBaseActivity> controller;
    private TabsBaseActivity activity;

    @Before
    public void openMainScreen() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        controller = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        activity = controller.get();
        // the song on air rebinds the home list, so it is awaited before the rows are laid out
        host.await(() -> homeList().getAdapter().getItemCount() > 1 && SollavoDataStore.getInstance().getCurrentShow() != null
                && SollavoDataStore.getInstance().getPlayingSongs() != null);
        // Without measure and layout the RecyclerView creates no child views, so rowWith and texts
        // would find nothing.
        layout();
    }

    @After
    public void stopService() {
        // closed as the app closes it, so a late answer of this test reaches no screen of the next
        controller.pause().stop().destroy();
        // The host is destroyed only after the activity, so the screen is gone before its service.
        host.destroy();
    }

    private RecyclerView homeList() {
        return activity.findViewById(R.id.home_list);
    }

    private void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** The home list's row that shows the text. */
    private View rowWith(String text) {
        // Only laid-out children are searched, so a row outside the 4000-pixel height is reported
        // missing even when the adapter holds it.
        RecyclerView list = homeList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message carries every text the list shows, to see what was there instead.
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    @Test
    public void homeTilesOpenWhatTheirTypeSays() throws Exception {
        List<String> shown = texts(homeList());
        for (String title : new String[]{"Listen live", "Podcasts", "Premium", "Chat with us"}) {
            assertTrue(title + " in " + shown, shown.contains(title));
        }
        // the web tile shows its page inside; a tap on it opens the page
        View webTile = homeList().findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.tileWebView);
        // The tap is sent as raw touch events, down at time 0 and up at 10 ms, both at point (10,
        // 10), so it goes through the tile's touch handling rather than performClick.
        webTile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webTile.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Only the end of the URL is checked, so the assertion holds whatever host the URL starts
        // with.
        assertTrue(web.getStringExtra(WebActivity.WEB_URL_KEY).endsWith("/media/about.html"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The web page's toolbar shows the title passed in the intent's title extra.
        assertEquals(web.getStringExtra(WebActivity.WEB_TITLE_KEY), ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());

        // The Podcasts home tile starts no activity; it moves the tab selection to the Podcasts
        // tab.
        rowWith("Podcasts").performClick();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Podcasts", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    @Test
    public void heroShowsWhileNoAdFillsTheSlot() throws Exception {
        // Position 0 of the home list is the hero row.
        View hero = homeList().findViewHolderForAdapterPosition(0).itemView;
        // the client offers extra ads: the hero asks for its ad, which never fills, so it stays
        NativeAdView ad = hero.findViewById(R.id.heroAd);
        host.await(ad::isAdFailed);
        assertEquals(View.VISIBLE, hero.findViewById(R.id.heroContainer).getVisibility());
        assertEquals(View.GONE, ad.getVisibility());
        // the show on air, or the song on air once the playing songs are known
        List<String> shown = texts(hero);
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        assertTrue(shown.toString(), shown.contains(SollavoDataStore.getInstance().getCurrentShow().getName())
                || songs != null && shown.contains(songs.getCurrentSong().getTitle()));
    }

    @Test
    public void miniPlayerPlaysAndPausesTheStation() throws Exception {
        View playPause = activity.findViewById(R.id.mini_player_play_pause);
        // The button's activated state follows playback, so both the service state and the view
        // are awaited in one condition.
        playPause.performClick();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PLAYING && playPause.isActivated());
        playPause.performClick();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED && !playPause.isActivated());
    }

    /** Opens the page menu and taps its page of that title; the titles it lists. */
    static List<String> tapInPageMenu(TabsBaseActivity activity, String title) throws Exception {
        // The menu item opens a bottom sheet fragment tagged "page_menu", which appears
        // asynchronously and is awaited before its list is read.
        shadowOf(activity).clickMenuItem(R.id.moreMenuItem);
        StationServerRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("page_menu") != null);
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag("page_menu").getView().findViewById(R.id.bottomMenuList);
        // The list is laid out first so its rows exist as children for texts and the clicks.
        layoutView(list);
        List<String> items = texts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row containing the title is clicked; when no row matches, nothing is clicked
            // and the titles are still returned, so callers check what happened next.
            if (texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
            }
        }
        return items;
    }

    /** Opens the toolbar's station chooser and taps its row of that position; the rows' texts. */
    private List<String> chooseStation(int position) {
        activity.findViewById(R.id.station_chooser).performClick();
        // The chooser is taken as the most recently shown ListPopupWindow.
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        layoutView(rows);
        List<String> names = texts(rows);
        // The position must be one of the laid-out rows, otherwise getChildAt returns null and the
        // click throws.
        rows.getChildAt(position).performClick();
        return names;
    }

    @Test
    public void pageMenuOpensThePagesItLists() throws Exception {
        // On the first station "Recent shows" is a tab, so tapping it changes the selected tab
        // instead of starting a screen.
        List<String> items = tapInPageMenu(activity, "Recent shows");
        assertTrue(items.toString(), items.contains("Chat") && items.contains("Recent shows"));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // getText() returns a CharSequence, so contentEquals compares it without a toString call.
        host.await(() -> "Recent shows".contentEquals(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
    }

    @Test
    public void tabsShowTheirPagesAndTheToolbarSearches() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        rowWith("Podcasts").performClick();
        View content = activity.findViewById(R.id.tab_content);
        // Opening a page other than home shows the tab content container and hides the home list;
        // selecting tab 0 below swaps them back.
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, homeList().getVisibility());
        Fragment podcasts = activity.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        assertTrue(podcasts instanceof VideosFragment);
        // The page fragment learns which source to list from its SOURCE_ARG argument.
        assertEquals("podcasts", podcasts.getArguments().getString(BaseFragment.SOURCE_ARG));
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Recent shows".contentEquals(tabs.getTabAt(i).getText())) {
                tabs.selectTab(tabs.getTabAt(i));
            }
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tab_content) instanceof RecentShowsFragment);
        tabs.selectTab(tabs.getTabAt(0));
        assertEquals(View.VISIBLE, homeList().getVisibility());
        assertEquals(View.GONE, content.getVisibility());

        // Submitting the SearchView's query, with true as the second argument, makes the activity
        // start SearchActivity with ACTION_SEARCH and the query extra.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_item).getActionView();
        search.setQuery("harbour", true);
        Intent searching = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), searching.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, searching.getAction());
        assertEquals("harbour", searching.getStringExtra(SearchManager.QUERY));
    }

    /**
     * Measures and lays out at the same fixed 1080 by 4000 size as layout(), for views outside the
     * activity's window such as the popup list and the bottom sheet.
     */
    static void layoutView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    @Test
    public void ratingPromptShowsWhenItIsDue() throws Exception {
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("rating") == null);
        // three days after the first start, as the prompt's stored time says
        PreferenceSettings settings = PreferenceSettings.getInstance();
        JSONObject rating = settings.getRatingSettings();
        // Moves the stored time back by 3 days plus a minute: 259,200,000 + 60,000 = 259,260,000
        // ms, so the three-day mark has just passed.
        rating.put("appear_time", rating.getLong("appear_time") - Duration.ofDays(3).plusMinutes(1).toMillis());
        settings.setRatingSettings(rating);

        // The first screen was created before the stored time moved, so a new one is built to read
        // it.
        TabsBaseActivity again = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        host.await(() -> again.getSupportFragmentManager().findFragmentByTag("rating") != null);
    }

    @Test
    public void switchingStationChangesTheLiveStreamAndTheHero() throws Exception {
        activity.findViewById(R.id.mini_player_play_pause).performClick();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PLAYING);
        // Row 1 of the chooser is Harbour Gold, as the chooser test asserts.
        chooseStation(1);
        layout();
        // The station id and the current show are polled in one condition, so the show name read
        // below is taken only once all three parts hold.
        host.await(() -> "5002".equals(SollavoDataStore.getInstance().getCurrentStationId())
                && SollavoDataStore.getInstance().getCurrentShow() != null
                && SollavoDataStore.getInstance().getCurrentShow().getShowID().startsWith("20"));
        layout();
        String goldShow = SollavoDataStore.getInstance().getCurrentShow().getName();
        // The hero may rebind after the switch, so each poll lays the window out again before
        // reading the home list's texts.
        host.await(() -> {
            layout();
            return texts(homeList()).contains(goldShow);
        });
    }

    @Test
    public void stationChooserListsTheStationsAndSwitchesToTheTappedOne() throws Exception {
        // chooseStation returns the names read before its click, so this is the chooser's full
        // list in order.
        assertEquals(List.of("Harbour FM", "Harbour Gold"), chooseStation(1));
        host.await(() -> "5002".equals(SollavoDataStore.getInstance().getCurrentStationId()));
        // The chooser's own label changes to the newly selected station's name.
        assertEquals("Harbour Gold", ((TextView) activity.findViewById(R.id.station_chooser)).getText().toString());
    }

    @Test
    public void switchedStationBringsItsOwnTabsAndPageMenu() throws Exception {
        chooseStation(1);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Harbour Gold brings two tabs, and the count is awaited since they arrive asynchronously.
        host.await(() -> tabs.getTabCount() == 2);
        assertEquals("Podcasts", tabs.getTabAt(1).getText().toString());
        // Harbour Gold lists the recent shows as a side page, which opens their own screen
        assertEquals(List.of("Home", "Podcasts", "Chat", "Recent shows"), tapInPageMenu(activity, "Recent shows"));
        assertEquals(RecentShowsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videosTabListsTheVideoPosts() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 4 is the last of the five tabs the first station shows.
        tabs.selectTab(tabs.getTabAt(4));
        Fragment videos = activity.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        assertEquals("videos", videos.getArguments().getString(BaseFragment.SOURCE_ARG));
        RecyclerView list = videos.getView().findViewById(R.id.videosList);
        // Exactly one video post is expected, and the count is awaited before the list is laid
        // out.
        host.await(() -> list.getAdapter().getItemCount() == 1);
        // Layout runs after the adapter fills so the row exists as a child for texts.
        layout();
        assertTrue(texts(list).toString(), texts(list).contains("Harbour at night"));
    }

    @Test
    public void goPremiumOpensThePremiumPageWithItsSku() throws Exception {
        tapInPageMenu(activity, "Go premium");
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumPodcastsActivity.class.getName(), premium.getComponent().getClassName());
        // The premium page receives its SKU, "sub1", as an intent extra.
        assertEquals("sub1", premium.getStringExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY));
    }
}
