/*
 * Binds two station maps into a TopSheetAdapter shown in a ListView, then checks the names, the
 * last row's divider and the index passed to the selection callback. station builds the two map
 * keys the rows are bound from. The callback is a method reference that appends each selected
 * index to a list.
 */
package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bralevio.v2.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The station chooser shows each station's name and reports which one was tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class TopSheetAdapterTest {

    private static Map<String, Object> station(String name) {
        // Only the StationName and StationLogo keys are set, and the logo value is never asserted.
        return Map.of("StationName", name, "StationLogo", "http://localhost/logos/" + name + ".png");
    }

    @Test
    public void bindsTheStationsAndReportsATap() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<Map<String, Object>> stations = new ArrayList<>(List.of(station("Harbour FM"), station("Harbour Jazz")));
        List<Integer> selected = new ArrayList<>();
        TopSheetAdapter adapter = new TopSheetAdapter(activity, stations, selected::add);
        // The row layout is set before the adapter is attached to the list.
        adapter.setContentView(R.layout.station_chooser_item);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lays out both rows.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Harbour FM", ((TextView) list.getChildAt(0).findViewById(R.id.station_menu_item)).getText().toString());
        assertEquals("Harbour Jazz", ((TextView) second.findViewById(R.id.station_menu_item)).getText().toString());
        // The second and last row hides its divider as GONE.
        assertEquals(View.GONE, second.findViewById(R.id.stationChooserDivider).getVisibility());
        second.performClick();
        // Clicking the second row reports index 1, exactly once.
        assertEquals(List.of(1), selected);
    }
}
