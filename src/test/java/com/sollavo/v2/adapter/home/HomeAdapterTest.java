/*
 * Exercises HomeAdapter in a two-column grid, using the home feed and current show that the
 * station server returns. The tall screen qualifier leaves room for every row to be attached, so
 * holders can be looked up by position. home builds the grid, whose span lookup widens header rows
 * to both columns. heroTitles scrolls the hero's inner slide list to read each title, and text
 * reads one TextView. Two tests call setFeeds and setCurrentShow in opposite orders and expect the
 * same slides; the third stops the server and feeds hand-built JSON, so the hero is bound with no
 * client features known.
 */
package com.sollavo.v2.adapter.home;

import static com.sollavo.testing.StationServerRule.await;
import static com.sollavo.testing.StationServerRule.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.HomeTilesRequest;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.view.hero.SectionHeroView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page of the stand-in station's feed: the hero slides and the five tiles are bound, and a
 * tap on a tile reaches the listener. The current show leads the slides whichever comes first, and
 * a show hero shows before the client features are known.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class HomeAdapterTest {

    /**
     * Public, as JUnit requires for a rule field; the third test stops this server.
     */
    @Rule
    public StationServerRule station = new StationServerRule();

    @Test
    public void heroAndTilesAreBoundAndATileTapReachesTheListener() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Waits until the data store has client features, so these two tests bind with them known,
        // unlike the last test.
        await(() -> store.getClientFeatures() != null);
        // Both models are fetched for the store's current station through send.
        FeedModel feed = send(new HomeTilesRequest(store.getCurrentStationId()));
        ShowModel current = send(new CurrentShowRequest(store.getCurrentStationId()));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomeAdapter adapter = new HomeAdapter(activity, activity.getLifecycle());
        List<Object[]> taps = new ArrayList<>();
        // Records every tile tap; long taps and hero taps are ignored.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onTileClick(TileModel tile, int position, View itemView) {
                taps.add(new Object[]{tile, position, itemView});
            }

            @Override
            public void onLongTileClick(TileModel tile, int position, View itemView) {
            }

            @Override
            public void onHeroClick(ShowModel show, View heroView) {
            }
        });
        // The grid is attached before any data is set; in this test the feed comes before the
        // show.
        RecyclerView home = home(activity, adapter);
        adapter.setFeeds(feed, true);
        adapter.setCurrentShow(current);
        shadowOf(Looper.getMainLooper()).idle();

        // Six positions: the hero at 0, tiles 0 to 3 at positions 1 to 4, and tile 4 as a web tile
        // at 5.
        assertEquals(6, adapter.getItemCount());
        // The current show's slide comes first, ahead of the two slides from the feed.
        assertEquals(List.of(current.getName(), "Podcasts", "Premium"), heroTitles(home));

        List<String> tileTitles = new ArrayList<>();
        // Each position p holds tile p - 1; the subtitle carries the tile's name, and the first
        // tile's title is Live.
        for (int position = 1; position <= 4; position++) {
            tileTitles.add(text(home.findViewHolderForAdapterPosition(position).itemView, R.id.home_tile_subtitle));
        }
        assertEquals(List.of("Listen live", "Podcasts", "Premium", "Chat with us"), tileTitles);
        assertEquals("Live", text(home.findViewHolderForAdapterPosition(1).itemView, R.id.home_tile_title));
        View webTile = home.findViewHolderForAdapterPosition(5).itemView;
        // Position 5 shows a visible web holder whose WebView last loaded tile 4's source URL.
        assertEquals(View.VISIBLE, webTile.findViewById(R.id.webTileHolder).getVisibility());
        List<TileModel> tiles = feed.getTiles();
        assertEquals(tiles.get(4).getSourceUrl(), shadowOf((WebView) webTile.findViewById(R.id.tileWebView)).getLastLoadedUrl());
        assertTrue(tiles.get(4).getSourceUrl().endsWith("/media/about.html"));

        View podcasts = home.findViewHolderForAdapterPosition(2).itemView;
        // Tapping position 2 reports tile 1, position 1 and the very item view that was tapped, so
        // the reported position counts tiles, not adapter rows.
        podcasts.performClick();
        assertEquals(1, taps.size());
        assertSame(tiles.get(1), taps.get(0)[0]);
        assertEquals(1, taps.get(0)[1]);
        assertSame(podcasts, taps.get(0)[2]);
    }

    @Test
    public void aShowKnownBeforeTheFeedLeadsTheHeroSlides() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        await(() -> store.getClientFeatures() != null);
        FeedModel feed = send(new HomeTilesRequest(store.getCurrentStationId()));
        ShowModel current = send(new CurrentShowRequest(store.getCurrentStationId()));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomeAdapter adapter = new HomeAdapter(activity, activity.getLifecycle());
        RecyclerView home = home(activity, adapter);
        // The same data in the other order: the show is set before the feed, and the show still
        // leads the slides.
        adapter.setCurrentShow(current);
        adapter.setFeeds(feed, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(current.getName(), "Podcasts", "Premium"), heroTitles(home));
    }

    @Test
    public void showHeroWithoutAnImageShowsBeforeTheClientFeaturesCome() throws Exception {
        // the server can't be reached, so the client features stay unknown
        station.stop();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomeAdapter adapter = new HomeAdapter(activity, activity.getLifecycle());
        RecyclerView home = home(activity, adapter);
        // A feed built from JSON with the SHOW hero type and an empty tiles array.
        adapter.setFeeds(new FeedModel(new JSONObject("{\"heroType\": \"SHOW\", \"tiles\": []}")), true);
        // The show has an ID and a name but no image field.
        adapter.setCurrentShow(new ShowModel(new JSONObject("{\"showID\": \"101\", \"name\": \"Night Tide\"}")));
        shadowOf(Looper.getMainLooper()).idle();

        // The client features are still unknown when the hero's title is read.
        assertNull(SollavoDataStore.getInstance().getClientFeatures());
        assertEquals("Night Tide", text(home.findViewHolderForAdapterPosition(0).itemView, R.id.hero_title));
    }

    /** The home list as the main screen lays it out: the header rows span both columns. */
    private static RecyclerView home(AppCompatActivity activity, HomeAdapter adapter) {
        // Two columns; header positions span both, so the hero fills the width and each tile takes
        // one column.
        RecyclerView home = new RecyclerView(activity);
        GridLayoutManager grid = new GridLayoutManager(activity, 2);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeader(position) ? 2 : 1;
            }
        });
        home.setLayoutManager(grid);
        home.setAdapter(adapter);
        activity.setContentView(home);
        return home;
    }

    /** The titles of the scrollable hero's slides, in order. */
    private static List<String> heroTitles(RecyclerView home) {
        // Position 0 must be a SectionHeroView, or this cast throws.
        SectionHeroView hero = (SectionHeroView) home.findViewHolderForAdapterPosition(0).itemView;
        RecyclerView slides = hero.findViewById(R.id.hero_section_list);
        List<String> heroTitles = new ArrayList<>();
        // Each slide is scrolled to and the looper idled before reading, because a slide off
        // screen has no holder and findViewHolderForAdapterPosition would return null.
        for (int i = 0; i < slides.getAdapter().getItemCount(); i++) {
            slides.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            heroTitles.add(text(slides.findViewHolderForAdapterPosition(i).itemView, R.id.hero_title));
        }
        return heroTitles;
    }

    /**
     * Throws if the id is not found under parent or the view found is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
