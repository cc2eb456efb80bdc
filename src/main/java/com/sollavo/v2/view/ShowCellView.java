package com.sollavo.v2.view;

import android.content.Context;

import com.sollavo.core.models.ShowModel;

/**
 * A row of a show list: the show's image, name and summary, and how much of its episode was played.
 */
public class ShowCellView extends VideoCellView {

    public ShowCellView(Context context) {
        super(context);
    }

    public void configure(ShowModel show) {
        setTexts(show.getName(), show.getSummary());
        setImage(show.getImageUrl());
    }

    @Override
    public void showListenedProgress(boolean show, String streamUrl) {
        super.showListenedProgress(show, streamUrl);
    }
}
