package com.sollavo.v2.adapter.home;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the home page. A tap on the row goes to handleClick.
 */
public abstract class HomeViewHolder extends RecyclerView.ViewHolder {

    public HomeViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this::handleClick);
    }

    public abstract void handleClick(View v);

    /** Binds the row; position is its index among the tiles, negative for the hero. */
    public abstract void onBindView(int position);
}
