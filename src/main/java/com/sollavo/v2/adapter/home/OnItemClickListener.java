package com.sollavo.v2.adapter.home;

import android.view.View;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;

/**
 * Hears the taps on the home page: a tile, a long press on a tile, or the hero of a show.
 */
public interface OnItemClickListener {

    /** position is the tile's index in the feed. */
    void onTileClick(TileModel tile, int position, View itemView);

    void onLongTileClick(TileModel tile, int position, View itemView);

    /** heroView is the view to carry into the show's page (transition name "hero"). */
    void onHeroClick(ShowModel show, View heroView);
}
