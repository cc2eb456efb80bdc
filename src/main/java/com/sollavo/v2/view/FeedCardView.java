/*
 * Inflates the card layout and binds one post to it: FeedHeroView.setPost handles the image and
 * like chooser, and the text lines get the title and a subtitle.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.PostModel;

/**
 * The card of a post on the feed and playlist pages: its image, title and subtitle.
 */
public class FeedCardView extends FrameLayout {

    private final FeedHeroView heroView;
    private final TextView title;
    private final TextView subtitle;

    public FeedCardView(Context context) {
        super(context);
        inflate(context, R.layout.feed_card_view, this);
        heroView = findViewById(R.id.feed_hero);
        title = findViewById(R.id.feed_title);
        subtitle = findViewById(R.id.feed_subtitle);
    }

    /**
     * Exposes the hero so callers can hide its chooser or reach its image.
     */
    public FeedHeroView getHeroView() {
        return heroView;
    }

    public void setDetails(PostModel post) {
        heroView.setPost(post);
        title.setText(post.getTitle());
        // Uses the subtitle when present, otherwise the summary; when both are empty the line is
        // hidden so the card keeps no blank row.
        String text = !TextUtils.isEmpty(post.getSubtitle()) ? post.getSubtitle() : post.getSummary();
        subtitle.setText(text);
        subtitle.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
