/*
 * Drives the browse list adapter under Robolectric against the station server that the rule runs.
 * Each test fetches the main list through the rule's send helper, builds an activity and attaches
 * a vertical RecyclerView and the adapter. It then idles the main looper or polls with await
 * before reading row captions. The first test's listener swaps the shared row list in place and
 * notifies the adapter when a sub-list is tapped. The second binds one holder to two rows to check
 * a late answer, and the third turns on expanded browse through shared preferences and taps rows
 * with no listener.
 */
package com.sollavo.v2.adapter;

import static com.sollavo.testing.StationServerRule.await;
import static com.sollavo.testing.StationServerRule.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.viewholder.GenericViewHolder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The browse list shows the server's main list; a tapped sub-list row is opened in its place. A
 * row shows its own list's count, and with no listener taps do nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseListAdapterV2Test {

    /**
     * Public, as JUnit requires for a rule field; it provides the server that send, the request
     * objects and await work against.
     */
    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * Reads the caption of each row currently attached, in child order, so the list must be laid
     * out first (looper idled or awaited); a list with no children gives an empty result.
     */
    private static List<String> captions(RecyclerView list) {
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Assumes every child holds a browseTextView that is a TextView; a row without one
            // would throw here.
            captions.add(((TextView) list.getChildAt(i).findViewById(R.id.browseTextView)).getText().toString());
        }
        return captions;
    }

    @Test
    public void showsTheListAndOpensATappedSubList() throws Exception {
        // The main list fetched first supplies the rows the adapter starts with.
        GenericListModel main = send(new GenericListRequest("main"));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A mutable copy that the sub-list handler below clears and refills; the test relies on
        // the adapter reading this same list object when notified.
        List<Model> rows = new ArrayList<>(main.getListItems());
        RecyclerView list = new RecyclerView(activity);
        List<Model> stationTaps = new ArrayList<>();
        // A one-element array, because the anonymous listener needs the adapter before it exists
        // and a captured local must be effectively final.
        BrowseListAdapterV2[] adapter = new BrowseListAdapterV2[1];
        adapter[0] = new BrowseListAdapterV2(activity, rows, new BrowseListAdapterV2.OnClickListener() {
            @Override
            public void onStationClickListener(Model station) {
                // Station taps are recorded for the assertion after the second row is clicked.
                stationTaps.add(station);
            }

            @Override
            public void onAllClickListener(View row) {
                // The tapped row's tag is cast to ListModel to get its list ID, and that sub-list
                // is requested asynchronously.
                new GenericListRequest(((ListModel) row.getTag()).getListID()).send(new ModelRequest.ResponseHandler() {
                    @Override
                    public void onSuccess(ModelRequest request, Model model) {
                        // Clearing before addAll replaces the main rows instead of appending to
                        // them, and the notify then rebinds every row.
                        rows.clear();
                        rows.addAll(((GenericListModel) model).getListItems());
                        adapter[0].notifyDataSetChanged();
                    }

                    // A failure is ignored, so the main rows stay and the await below would not
                    // see the sub-list captions.
                    @Override
                    public void onFailure(ModelRequest request, Throwable error, String content) {
                    }
                });
            }
        });
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter[0]);
        activity.setContentView(list);
        // Idling the main looper runs the pending layout so the rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();

        // Row 0 is a sub-list and row 1 a station, which the two taps below rely on.
        assertEquals(List.of("Music stations", "Harbour FM", "News and talk"), captions(list));
        // Tapping the station row reaches onStationClickListener with that row's model.
        list.getChildAt(1).performClick();
        assertEquals("Harbour FM", ((com.sollavo.core.models.ListStationModel) stationTaps.get(0)).getName());

        // Tapping the sub-list row starts a request that answers later, so the captions are polled
        // until that list's two rows are shown.
        list.getChildAt(0).performClick();
        await(() -> captions(list).equals(List.of("Coastline Hits", "Jazz on the Pier")));
    }

    @Test
    public void aRowReboundBeforeItsListComesKeepsTheNewRowsCount() throws Exception {
        GenericListModel main = send(new GenericListRequest("main"));
        // The news list's string form is stored under the news key through PreferenceSettings
        // before any row is bound.
        PreferenceSettings.getInstance().storeItemsCount("news", send(new GenericListRequest("news")).toString());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Built without a listener and never attached to the list; the holder below is created and
        // bound by hand.
        BrowseListAdapterV2 adapter = new BrowseListAdapterV2(activity, new ArrayList<>(main.getListItems()));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // the holder asks for the music list, and shows the news row before the answer comes
        GenericViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        // Binding row 0 starts the music list request for this holder.
        adapter.bindViewHolder(row, 0);
        // Rebinding the same holder at once to row 2, as recycling would, before the music answer
        // arrives.
        adapter.bindViewHolder(row, 2);
        // Polls the shared HTTP client's dispatcher until no call is running, so the transport
        // side of the row 0 request has finished.
        await(() -> SollavoClient.getHttpClient().dispatcher().runningCallsCount() == 0);
        // a list asked for now is handled after the music list's answer
        send(new GenericListRequest("music"));

        // The holder now stands for row 2, so the late music answer must not overwrite its count;
        // 1 is the count expected for the news row.
        TextView count = row.itemView.findViewById(R.id.children_count);
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void withoutAListenerTapsOnExpandedRowsDoNothing() throws Exception {
        // Fetched only to supply the first sub-list row and the station stored in the recent list.
        GenericListModel main = send(new GenericListRequest("main"));
        // expanded browse, with Harbour FM among the recent stations
        RuntimeEnvironment.getApplication().getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("expanded_browse", true)
                .putString("recent_list", "[" + main.getListItems().get(1) + "]")
                .commit();
        // The activity is built after the preferences are committed.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Model> rows = new ArrayList<>();
        rows.add(main.getListItems().get(0));
        // A recent page built from JSON; the await below expects its strip to hold the single
        // station stored above.
        rows.add(new PageModel(new JSONObject("{\"type\": \"recent\", \"title\": \"Recent\"}")));
        BrowseListAdapterV2 adapter = new BrowseListAdapterV2(activity, rows);
        // Expanded use gives each row a horizontal station strip, which the await and taps below
        // look up.
        adapter.setCanBeUsedExpanded(true);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Polls until both rows are attached and the strips are filled: two stations in the first
        // row's strip, one in the second's.
        await(() -> list.getChildCount() == 2 && strip(list, 0).getChildCount() == 2 && strip(list, 1).getChildCount() == 1);

        // For each row, taps the first station card and the view-all control; the test has no
        // assertion here, so it passes as long as no click throws.
        for (int i = 0; i < 2; i++) {
            strip(list, i).getChildAt(0).findViewById(R.id.station_info_container).performClick();
            list.getChildAt(i).findViewById(R.id.view_all_stations).performClick();
        }
    }

    /**
     * Returns the horizontal station list inside an attached row; row is a child index, not an
     * adapter position.
     */
    private static RecyclerView strip(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.horizontalStationsList);
    }
}
