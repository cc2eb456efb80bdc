/*
 * Row for a station. It uses the raw GenericViewHolder type, so onBindView takes any Object and
 * fills the name and logo only for a ListStationModel. The click listener is set once in the
 * constructor and reads stationItem when a tap happens, so it reports the most recently bound
 * station. Before the first bind that field is null. The logo is loaded through Fresco as a small
 * resized image with a placeholder.
 */
package com.sollavo.v2.viewholder;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.bralevio.v2.rc.R;

public class StationHolder extends GenericViewHolder {
    private Context context;
    private SimpleDraweeView stationLogo;
    private TextView stationName;
    private ListStationModel stationItem;

    public StationHolder(View view, GenericListAdapter.GenericListListener listener) {
        super(view, listener);
        context = view.getContext();

        stationLogo = view.findViewById(R.id.browseImageView);

        stationName = view.findViewById(R.id.browseTextView);

        View stationInfo = view.findViewById(R.id.station_info_container);
        stationInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends no view and -1 as the position; only the station model identifies the tap.
                StationHolder.this.listener.onItemClick(stationItem, null, -1);
            }
        });
    }

    @Override
    public void onBindView(Object model, boolean hiddenDivider) {
        super.onBindView(model, hiddenDivider);

        if (model instanceof ListStationModel) {
            stationItem = (ListStationModel) model;

            stationName.setText(stationItem.getName());

            // ResizeOptions asks the pipeline to decode the logo at about 100 by 100 pixels rather
            // than at full size.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(stationItem.getStationLogo()))
                    .setResizeOptions(new ResizeOptions(100, 100))
                    .build();

            // Passing the old controller lets Fresco reuse it when the row is recycled instead of
            // building a new one.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(stationLogo.getController())
                    .setImageRequest(imageRequest)
                    .build();

            // Rebuilt on every bind; the placeholder shows while the logo loads and also if
            // loading fails.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .setPlaceholderImage(R.drawable.album_cover_placeholder)
                    .build();

            stationLogo.setHierarchy(hierarchy);
            stationLogo.setController(controller);
        }
    }

}
