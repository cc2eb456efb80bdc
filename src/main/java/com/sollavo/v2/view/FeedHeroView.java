/*
 * Shows a post's image in a Fresco drawee with a LikeView chooser over its bottom-end corner.
 * setPost sizes and loads the image and binds the chooser to the post's song, or to its show when
 * there is no song. A long press reveals the chooser, and it stays open until
 * hideChooserViewIfVisible is called.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.PostModel;

/**
 * The image on top of a feed card. A long press on it opens a chooser to like the post's song or
 * show.
 */
public class FeedHeroView extends FrameLayout {

    private final SimpleDraweeView playlistImage;
    private final LikeView chooser;

    public FeedHeroView(Context context) {
        this(context, null);
    }

    public FeedHeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The placeholder shows until the image loads, and also when no URI is set.
        playlistImage = new SimpleDraweeView(context, new GenericDraweeHierarchyBuilder(getResources())
                .setPlaceholderImage(R.drawable.album_cover_placeholder)
                .build());
        addView(playlistImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        chooser = new LikeView(context);
        chooser.setVisibility(GONE);
        // The chooser is hidden at first; only the long-click listener below shows it.
        addView(chooser, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        playlistImage.setOnLongClickListener(v -> {
            chooser.setVisibility(VISIBLE);
            return true;
        });
    }

    void setPost(PostModel post) {
        // The aspect ratio comes from the post, with 16.0 / 9.0 passed in, and it sets the
        // drawee's height under WRAP_CONTENT.
        playlistImage.setAspectRatio((float) post.getImageRatio(16.0 / 9.0));
        // An empty URL becomes null, so the placeholder shows rather than a failed load.
        playlistImage.setImageURI(TextUtils.isEmpty(post.getImageUrl()) ? null : post.getImageUrl());
        // A song takes precedence; with neither a song nor a show, setShow(null) leaves the
        // LikeView's button invisible.
        if (post.getSong() != null) {
            chooser.setSong(post.getSong(), LikeView.LikeViewState.HOME);
        } else {
            chooser.setShow(post.getShow(), LikeView.LikeViewState.HOME);
        }
        // Long press is enabled only when the post has something to like.
        playlistImage.setLongClickable(post.getSong() != null || post.getShow() != null);
    }

    public void hideChooserViewIfVisible() {
        if (chooser.getVisibility() == VISIBLE) {
            chooser.setVisibility(GONE);
        }
    }

    public View getPlaylistImage() {
        return playlistImage;
    }
}
