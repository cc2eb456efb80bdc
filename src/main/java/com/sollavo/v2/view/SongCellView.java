/*
 * Fills the shared list cell layout with one song's cover, title and artist.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.SongModel;

/**
 * A row of a song list: cover, title and artist.
 */
public class SongCellView extends LinearLayout {

    private final SimpleDraweeView cover;
    private final TextView title;
    private final TextView artist;

    public SongCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The cell's image, title and subtitle slots are used for the cover, title and artist.
        inflate(context, R.layout.list_cell, this);
        cover = findViewById(R.id.cell_image);
        title = findViewById(R.id.cell_title);
        artist = findViewById(R.id.cell_subtitle);
    }

    /**
     * Expects a non-null song; its fields are read without a check.
     */
    public void configure(SongModel song) {
        title.setText(song.getTitle());
        artist.setText(song.getArtist());
        // An empty cover address is passed as null rather than as an empty string.
        cover.setImageURI(TextUtils.isEmpty(song.getImageUrl()) ? null : song.getImageUrl());
    }
}
