/*
 * Binds a post or filter into the shared list cell and shows how much of an episode was played as
 * a progress bar. The played position comes from PreferenceSettings, keyed by stream address.
 * VideoCellPlayedAsync turns that position into a percentage and a bar visibility through
 * callbacks, so the bar may change after showListenedProgress returns. Subclasses such as
 * ShowCellView fill the same views through setTexts and setImage.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.asynctasks.VideoCellPlayedAsync;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * A row of a video or podcast list: image, title, subtitle, and how much of the episode was played.
 */
public class VideoCellView extends LinearLayout {

    /**
     * Protected so subclasses can fill the same views.
     */
    protected final SimpleDraweeView image;
    protected final TextView title;
    protected final TextView subtitle;
    private final ProgressBar progress;

    public VideoCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.list_cell, this);
        image = findViewById(R.id.cell_image);
        title = findViewById(R.id.cell_title);
        subtitle = findViewById(R.id.cell_subtitle);
        progress = findViewById(R.id.cell_progress);
    }

    public void configure(PostModel post) {
        // When the post's subtitle is empty, the subtitle line shows its summary instead.
        setTexts(post.getTitle(), !TextUtils.isEmpty(post.getSubtitle()) ? post.getSubtitle() : post.getSummary());
        setImage(post.getImageUrl());
    }

    public void configureAsFilter(FilterListModel filter) {
        setTexts(filter.getFilterShowName(), filter.getDescription());
        setImage(filter.getImageUrl());
        // Filter rows never show played progress.
        progress.setVisibility(GONE);
    }

    public void showListenedProgress(boolean show, ShowModel played) {
        // A null show hides the bar, whatever the show flag says.
        showListenedProgress(show && played != null, played != null ? played.getStreamUrl() : null);
    }

    /**
     * Shows the share of the stream played so far; hidden when nothing of it was played.
     */
    protected void showListenedProgress(boolean show, String streamUrl) {
        // With show false the position counts as 0, which hides the bar below.
        int position = show ? PreferenceSettings.getInstance().getShowPosition(streamUrl) : 0;
        // Hidden first, so a reused row shows no old bar while the task runs or when nothing was
        // played.
        progress.setVisibility(GONE);
        if (position <= 0) {
            return;
        }
        new VideoCellPlayedAsync(position, false, new VideoCellPlayedAsync.VideoAsyncListener() {
            @Override
            public Context getExternalContext() {
                return getContext();
            }

            @Override
            public void setCalculatedProgress(int percent) {
                progress.setProgress(percent);
            }

            @Override
            public void setProgressVisibility(int visibility) {
                progress.setVisibility(visibility);
            }
        }).execute(streamUrl);
    }

    protected void setTexts(CharSequence titleText, CharSequence subtitleText) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        // An empty subtitle is removed from the layout, leaving the title alone in the row.
        subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);
    }

    protected void setImage(String url) {
        image.setImageURI(TextUtils.isEmpty(url) ? null : url);
    }
}
