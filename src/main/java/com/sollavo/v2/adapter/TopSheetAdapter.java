/*
 * Feeds a list of station maps into a list widget: each row shows the "StationName" text, aligned
 * to the locale's text direction, and the "StationLogo" URI loaded through Fresco. The row layout
 * comes from setContentView, which must be called before the first getView. Each row keeps its
 * position as a tag, and the one click handler reads it back to tell StationSelectedListener which
 * station was picked.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

public class TopSheetAdapter extends BaseAdapter implements View.OnClickListener {
    public interface StationSelectedListener {
        void onStationSelected(int index);
    }

    /**
     * Kept by reference from the constructor, not copied, so the caller's later changes appear
     * after a notify; each map is read for the string keys "StationName" and "StationLogo".
     */
    ArrayList<Map<String, Object>> stations;
    LayoutInflater inflater;
    /**
     * Layout for new rows; it stays 0 until setContentView assigns it.
     */
    int resourceId;
    StationSelectedListener listener;
    Context context;

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public TopSheetAdapter(Context context, ArrayList<Map<String, Object>> stations,
                           StationSelectedListener listener) {
        super();
        this.stations = stations;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows skip inflation, so every per-row setting below (gravity, divider, text,
        // image, tag) is applied again each time to overwrite the previous station's state.
        if (view == null) {
            // Inflate
            view = inflater.inflate(resourceId, parent, false);
        }

        // Align the station name with the locale direction
        TextView stationItem = view.findViewById(R.id.station_menu_item);
        if (LocaleUtils.getInstance().isRtlLocale()) {
            stationItem.setGravity(Gravity.END);
        } else {
            stationItem.setGravity(Gravity.START);
        }

        // Image
        SimpleDraweeView stationImage = view.findViewById(R.id.station_image_item);
        View stationDivider = view.findViewById(R.id.stationChooserDivider);

        // The divider shows only under the second row (position 1) and only when the applet ID
        // equals "GALATZ"; every other row hides it with GONE so it takes no space.
        boolean isGalatzProgram = AppConfigDataStore.getInstance().getAppletID().equals("GALATZ");
        stationDivider.setVisibility(position == 1 && isGalatzProgram ? View.VISIBLE : View.GONE);

        // Name
        stationItem.setText((String) stations.get(position).get("StationName"));

        ImageRequest imageRequest =
                ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse((String)stations.get(position).get("StationLogo")))
                        .setResizeOptions(new ResizeOptions(39, 39))
                        .build();

        // Handing over the old controller lets Fresco reuse it for a recycled row rather than
        // build a new one.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(stationImage.getController())
                .setImageRequest(imageRequest)
                .build();
        stationImage.setController(controller);

        // The tag carries the position for onClick, which casts it back to Integer; the adapter
        // itself is the single listener for all rows.
        view.setTag(position);
        view.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a click does nothing.
        if (listener != null) {
            listener.onStationSelected((Integer) v.getTag());
        }
    }

    public void setContentView(int resId) {
        this.resourceId = resId;
    }
}
