package com.sollavo.v2.adapter.home;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * The home page's adapter: a hero row over the feed's tiles. Subclasses say which rows there are;
 * this binds each row with its index among the tiles.
 */
public abstract class HomeTilesAdapter<VH extends HomeViewHolder> extends RecyclerView.Adapter<VH> {

    public HomeTilesAdapter(FragmentActivity activity, Lifecycle lifecycle) {
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.onBindView(getTilePosition(position));
    }

    @Override
    public int getItemCount() {
        return getItemsCount();
    }

    public abstract VH createHolder(ViewGroup parent, int viewType);

    public abstract int getItemType(int position);

    public abstract int getItemsCount();

    /** The index among the tiles of an adapter position; negative for the hero row. */
    public abstract int getTilePosition(int position);

    /** True for a row that spans the whole width. */
    public abstract boolean isHeader(int position);

    /** Takes the hero off the lifecycle it observes. */
    public abstract void removeObserver();

    public abstract void setAllowAdRequest(boolean allowAdRequest);

    public abstract void setCurrentShow(ShowModel show);

    public abstract void setFeeds(FeedModel feedModel, boolean updateAdapter);

    public abstract void setOnItemClickListener(OnItemClickListener listener);

    public abstract void setPlayingSong(SongModel song);

    public abstract void search(String query);
}
