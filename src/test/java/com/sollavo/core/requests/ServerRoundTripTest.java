/*
 * Tests of SollavoClient requests against the local station server, one test per request family:
 * lists and free-text search, home tiles and a single tile, the users chart, event recording, and
 * a refused request. Each request goes through the statically imported StationServerRule.send,
 * which returns the parsed model; a refused request makes it throw AssertionError, as the last
 * test expects. The events test reads the server's event log to see what each request sent.
 */
package com.sollavo.core.requests;

import static com.sollavo.testing.StationServerRule.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.testing.StationServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * One round trip per request family, through SollavoClient to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * Items that are not ListModel are cast to ListStationModel, so any other item type would
     * throw ClassCastException.
     */
    private static List<String> names(GenericListModel list) {
        List<String> names = new ArrayList<>();
        for (Model item : list.getListItems()) {
            names.add(item instanceof ListModel ? ((ListModel) item).getText() : ((ListStationModel) item).getName());
        }
        return names;
    }

    @Test
    public void listsAndFreeTextSearch() throws Exception {
        GenericListModel main = send(new GenericListRequest("main"));
        // The main list, in server order, starts with a folder entry and mixes it with a station.
        assertEquals(List.of("Music stations", "Harbour FM", "News and talk"), names(main));
        assertTrue(main.getListItems().get(0) instanceof ListModel);

        // The search is a GenericListRequest whose list id carries the query; a query with no
        // match gives an empty list, not null.
        GenericListModel found = send(new GenericListRequest("$FreeTextSearch$Text=jazz$"));
        assertEquals(List.of("Jazz on the Pier"), names(found));
        GenericListModel none = send(new GenericListRequest("$FreeTextSearch$Text=opera$"));
        assertTrue(none.getListItems().isEmpty());
    }

    @Test
    public void homeTilesAndOneTile() throws Exception {
        FeedModel feed = send(new HomeTilesRequest("5001"));
        // The feed must have a show hero with two heroes and five tiles, the first tile's show
        // being live.
        assertEquals(FeedModel.HeroType.SHOW, feed.getHeroType());
        assertEquals(2, feed.getHeroesList().size());
        assertEquals(5, feed.getTiles().size());
        assertTrue(feed.getTiles().get(0).getShow().isLive());

        TileModel tile = send(new TileRequest("t2", 1, "podcasts"));
        assertEquals(PageModel.Type.PODCAST, tile.getPageType());
        // visualIndex must come back as 1, the value passed to the request.
        assertEquals(1, tile.visualIndex);

        // a tile whose item carries a show but no type is no live stream
        TileModel untyped = new TileModel(new JSONObject().put("item", new JSONObject().put("show", new JSONObject().put("showID", "s1"))));
        assertEquals("s1", untyped.getShow().getShowID());
        assertFalse(untyped.getShow().isLive());
    }

    @Test
    public void usersChart() throws Exception {
        TopChartUserModel chart = send(new ChartUsersRequest());
        assertEquals("Silver listener", chart.getCurrentLevelMessage());
        assertEquals(4, chart.getChartUsersList().size());
        assertEquals("Maya Reef", chart.getChartUsersList().get(0).getUserFullName());
    }

    @Test
    public void eventsAreRecordedWithTheirArguments() throws Exception {
        int before = station.server().getEvents().size();
        // OnPlayRequest's reply is a PrerollModel with no audio URL, and OnEndRequest's reply is
        // null, yet both still record events.
        assertEquals("", ((PrerollModel) send(new OnPlayRequest())).getAudioUrl());
        assertNull(send(new OnEndRequest("stream ended", false)));
        send(RecordEventRequest.getLogRequest("log", new JSONObject().put("player_action", "action_stop")));
        send(new PushRegistrationRequest("token-1", true));
        send(new SubscribeTokenRequest("purchase-1", null));

        List<JSONObject> all = station.server().getEvents();
        List<JSONObject> events = all.subList(before, all.size());
        // Exactly five events, in the order the requests were sent; index 1 is OnEnd and index 4
        // holds the purchase token under token.
        assertEquals(5, events.size());
        assertEquals("onEnd", events.get(1).getString("type"));
        assertEquals("stream ended", events.get(1).getJSONObject("args").getString("message"));
        assertEquals("action_stop", events.get(2).getJSONObject("args").getJSONObject("details").getString("player_action"));
        assertEquals("token-1", events.get(3).getJSONObject("args").getString("token"));
        assertEquals("purchase-1", events.get(4).getJSONObject("args").getString("token"));
    }

    @Test
    public void refusedRequestFails() {
        // A list id the server does not know must make send fail.
        assertThrows(AssertionError.class, () -> send(new GenericListRequest("no-such-list")));
    }
}
