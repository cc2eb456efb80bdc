/*
 * A like button for one show or one song, which are mutually exclusive. setShow and setSong bind
 * the item and size the button for its screen. A tap likes or unlikes the item through
 * FavoritesManager, and refresh then redraws the icon and content description from
 * FavoritesManager's current answer.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * The like button of a show or a song: a tap likes it or takes the like back, and the liked
 * shows and songs are kept by FavoritesManager. Without a show or song the button is hidden.
 */
public class LikeView extends FrameLayout {

    /** Where the button shows: its size follows the screen. */
    public enum LikeViewState {
        /**
         * Each state names a dimension resource that applyState reads as the button's square size
         * in pixels.
         */
        HOME(R.dimen.like_button_size_home),
        CAR(R.dimen.like_button_size_car);

        final int sizeRes;

        LikeViewState(int sizeRes) {
            this.sizeRes = sizeRes;
        }
    }

    private final ImageView button;
    private ShowModel show;
    private SongModel song;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Starts at 0×0; applyState in the constructor gives the button its real size.
        addView(button, new LayoutParams(0, 0, Gravity.CENTER));
        button.setOnClickListener(v -> toggle());
        applyState(LikeViewState.HOME);
        refresh();
    }

    public void setShow(ShowModel show, LikeViewState state) {
        this.show = show;
        // Setting one item clears the other, so toggle and refresh act only on the one set last.
        this.song = null;
        applyState(state);
        refresh();
    }

    public void setSong(SongModel song, LikeViewState state) {
        this.song = song;
        this.show = null;
        applyState(state);
        refresh();
    }

    private void applyState(LikeViewState state) {
        int size = getResources().getDimensionPixelSize(state.sizeRes);
        LayoutParams params = (LayoutParams) button.getLayoutParams();
        // Width and height are always set together, so checking width alone is enough; an
        // unchanged size skips the relayout, e.g. when a card is rebound in the same state.
        if (params.width != size) {
            params.width = size;
            params.height = size;
            button.setLayoutParams(params);
        }
    }

    private void toggle() {
        FavoritesManager favorites = FavoritesManager.getInstance();
        // The show is checked first; with neither item set, toggle changes nothing and only
        // redraws.
        if (show != null) {
            if (favorites.isLiked(show)) {
                favorites.unlike(show);
            } else {
                favorites.like(show);
            }
        } else if (song != null) {
            if (favorites.isLiked(song)) {
                favorites.unlike(song);
            } else {
                favorites.like(song);
            }
        }
        // Redraws from FavoritesManager after the change rather than flipping the icon locally.
        refresh();
    }

    private void refresh() {
        if (show == null && song == null) {
            // INVISIBLE rather than GONE, so the button keeps its space in the layout.
            button.setVisibility(INVISIBLE);
            return;
        }
        FavoritesManager favorites = FavoritesManager.getInstance();
        boolean liked = show != null ? favorites.isLiked(show) : favorites.isLiked(song);
        button.setVisibility(VISIBLE);
        button.setImageResource(liked ? R.drawable.ic_like_on : R.drawable.ic_like_off);
        // The description names the action a tap performs: the unlike text while the item is
        // liked.
        button.setContentDescription(getResources().getString(liked ? R.string.unlike_button : R.string.like_button));
    }
}
