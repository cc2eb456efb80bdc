package com.sollavo.v2.adapter;

import static com.sollavo.testing.StationServerRule.await;
import static com.sollavo.testing.StationServerRule.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.testing.StationServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The browse list shows the server's main list; a tapped sub-list row is opened in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseListAdapterV2Test {

    @Rule
    public StationServerRule station = new StationServerRule();

    private static List<String> captions(RecyclerView list) {
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            captions.add(((TextView) list.getChildAt(i).findViewById(R.id.browseTextView)).getText().toString());
        }
        return captions;
    }

    @Test
    public void showsTheListAndOpensATappedSubList() throws Exception {
        GenericListModel main = send(new GenericListRequest("main"));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Model> rows = new ArrayList<>(main.getListItems());
        RecyclerView list = new RecyclerView(activity);
        List<Model> stationTaps = new ArrayList<>();
        BrowseListAdapterV2[] adapter = new BrowseListAdapterV2[1];
        adapter[0] = new BrowseListAdapterV2(activity, rows, new BrowseListAdapterV2.OnClickListener() {
            @Override
            public void onStationClickListener(Model station) {
                stationTaps.add(station);
            }

            @Override
            public void onAllClickListener(View row) {
                new GenericListRequest(((ListModel) row.getTag()).getListID()).send(new ModelRequest.ResponseHandler() {
                    @Override
                    public void onSuccess(ModelRequest request, Model model) {
                        rows.clear();
                        rows.addAll(((GenericListModel) model).getListItems());
                        adapter[0].notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(ModelRequest request, Throwable error, String content) {
                    }
                });
            }
        });
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter[0]);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Music stations", "Harbour FM", "News and talk"), captions(list));
        list.getChildAt(1).performClick();
        assertEquals("Harbour FM", ((com.sollavo.core.models.ListStationModel) stationTaps.get(0)).getName());

        list.getChildAt(0).performClick();
        await(() -> captions(list).equals(List.of("Coastline Hits", "Jazz on the Pier")));
    }
}
