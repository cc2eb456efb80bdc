/*
 * Binds a PostModel into a FeedCardView and sends taps on the card, and on its hero image, to the
 * listener with the item and a position. The position is taken at bind time and kept in
 * boundPosition. An Integer tag on the tapped view replaces it only when the two differ. The tags
 * are rewritten at the end of each bind with that same position.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.PostModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.FeedCardView;

public class FeedViewHolder extends GenericViewHolder<PostModel> {

    public FeedViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
        // This tag holds whatever getAdapterPosition returns before any bind; onBindView
        // overwrites it.
        itemView.setTag(getAdapterPosition());
    }

    @Override
    public void onBindView(PostModel model, boolean hiddenDivider) {
        super.onBindView(model, hiddenDivider);

        final FeedCardView cardView = (FeedCardView) getView();
        cardView.getHeroView().hideChooserViewIfVisible();
        cardView.setDetails(model);

        position = getAdapterPosition();
        // The anonymous listeners need a final copy, because the position field changes when this
        // holder is bound again.
        final int boundPosition = this.position;
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    int position = boundPosition;

                    // A tag that is not an Integer throws ClassCastException here; it is logged
                    // and the bind-time position is used.
                    try {
                        if (view.getTag() != null && boundPosition != ((Integer) view.getTag()).intValue())
                            position = ((Integer) view.getTag()).intValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    listener.onItemClick(FeedViewHolder.this.getItem(), position);
                }
            }
        });


        // A tap on the image opens the item once; a press that turns into a scroll or a long press
        // doesn't, and the card's own click listener doesn't hear the tap again.
        cardView.getHeroView().getPlaylistImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = boundPosition;

                try {
                    if (v.getTag() != null && boundPosition != ((Integer) v.getTag()).intValue()) {
                        position = ((Integer) v.getTag()).intValue();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                listener.onItemClick(FeedViewHolder.this.getItem(), position);
            }
        });

        // Both tags get the same value as boundPosition, so at a tap the tag changes the result
        // only if other code has set a different one.
        itemView.setTag(position);
        cardView.getHeroView().getPlaylistImage().setTag(position);
    }
}
