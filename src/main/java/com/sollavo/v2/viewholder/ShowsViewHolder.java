/*
 * Binds a ShowModel into a ShowCellView, forwards taps with the model, the view and the adapter
 * position, and shows a listened-progress bar when the show has a stream to track.
 */
package com.sollavo.v2.viewholder;

import android.text.TextUtils;
import android.view.View;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.ShowCellView;

public class ShowsViewHolder extends GenericViewHolder<ShowModel> {
  
    public ShowsViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
    }

    @Override
    public void onBindView(final ShowModel model, boolean hiddenDivider) {
        super.onBindView(model, hiddenDivider);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model is fixed at bind time, but the position is read when the tap happens,
                // so it follows moves made since the bind.
                listener.onItemClick(model, view, getAdapterPosition());
            }
        });

        ShowCellView cellView = (ShowCellView) itemView;
        cellView.configure(model);
        // Only non-endless shows with a non-empty stream URL count; an endless show, or one
        // without a URL, passes false.
        boolean isListened = !model.isEndless() && !TextUtils.isEmpty(model.getStreamUrl());
        cellView.showListenedProgress(isListened, model.getStreamUrl());
    }
}
