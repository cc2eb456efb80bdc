/*
 * Binds a row that shows either a video post or a filter. A PostModel is configured as a video,
 * with played progress when it has a show, and any other model is treated as a FilterListModel.
 * The click listener is set once and reads the current item and adapter position when a tap
 * happens.
 */
package com.sollavo.v2.viewholder;

import android.util.Log;
import android.view.View;

import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.VideoCellView;

public class VideosHolder extends GenericViewHolder<Model> {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    public VideosHolder(View itemView, GenericListAdapter.GenericListListener l) {
        super(itemView, l);
        itemView.setOnClickListener(view -> {
            int position = getAdapterPosition();
            // A negative position, as when the holder is not attached to the adapter, is sent as
            // 0.
            if (position < 0) {
                position = 0;
            }
            listener.onItemClick(getItem(), view, position);
        });
    }

    @Override
    public void onBindView(Model model, boolean hiddenDivider) {
        super.onBindView(model, hiddenDivider);

        // A model that is neither a PostModel nor a FilterListModel makes the later cast throw
        // ClassCastException.
        if (model instanceof PostModel) {
            PostModel videoPostModel = (PostModel) model;

            if (videoPostModel.getShow() != null) {
                ((VideoCellView) itemView).showListenedProgress(true, videoPostModel.getShow());
            } else {
                Log.d(TAG, "This is a video post. Cannot display played progress");
            }
            ((VideoCellView) itemView).configure(videoPostModel);
        } else {
            ((VideoCellView) itemView).configureAsFilter((FilterListModel) model);
        }
    }
}
