/*
 * Binds a SongModel into a SongCellView and forwards taps with the model, the view and the adapter
 * position at tap time.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.SongModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.SongCellView;

public class SongsViewHolder extends GenericViewHolder<SongModel> {

    public SongsViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
    }

    @Override
    public void onBindView(final SongModel model, boolean hiddenDivider) {
        super.onBindView(model, hiddenDivider);
        // The listener is replaced on every bind, so a recycled row reports the song it now shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(model, view, getAdapterPosition());
            }
        });

        SongCellView cellView = (SongCellView) itemView;
        cellView.configure(model);
    }
}
