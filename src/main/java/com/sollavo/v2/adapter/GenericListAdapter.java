/*
 * Backs many list pages with one adapter whose row views and holders depend on the page type.
 * Schedule rows are shows or section headers, activity and playlist rows are feed cards, and
 * favourites split into songs or shows. Reminders and video-like pages have their own cells, and
 * any other type inflates the caller's resource id. onCreateViewHolder gets the view from
 * onCreateItemView and wraps it in the matching holder, and onBindView hands each item to its
 * holder with a last-row flag. removeItemAtPosition remembers one removed item and its index so
 * undoRemove can put it back. Page type and favourites type are read when views are created.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.view.FeedCardView;
import com.sollavo.v2.view.ShowCellView;
import com.sollavo.v2.view.ShowReminderCellView;
import com.sollavo.v2.view.SongCellView;
import com.sollavo.v2.view.VideoCellView;
import com.sollavo.v2.viewholder.FeedViewHolder;
import com.sollavo.v2.viewholder.GenericViewHolder;
import com.sollavo.v2.viewholder.ReminderViewHolder;
import com.sollavo.v2.viewholder.ShowsViewHolder;
import com.sollavo.v2.viewholder.SongsViewHolder;
import com.sollavo.v2.viewholder.VideosHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class GenericListAdapter extends RecyclerViewAdapterBase {

    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";
    /**
     * Values for favoritesType: FAVORITE_TYPE_SONG selects song cells and holders, and any other
     * value, including the default 0, selects show cells.
     */
    public static int FAVORITE_TYPE_SONG = 2;
    public static int FAVORITE_TYPE_SHOW = 3;
    /**
     * View types used only on schedule pages, to tell show rows from section headers.
     */
    private static int REGULAR_TYPE = 1;
    private static int SECTION_TYPE = 0;


    protected GenericListListener listener;

    private LayoutInflater inflater;
    private ArrayList<Model> items;
    private int resourceId;
    private PageModel.Type pageType;
    private Context context;
    /**
     * Only one removal is remembered, so a second removal before an undo replaces the first.
     */
    private Model undoModel;
    private int undoPosition;
    private int favoritesType;

    private PostsModel _videos;

    public GenericListAdapter(Context context, PageModel.Type pageType, GenericListListener gl) {
        this(context, -1, null, pageType, gl);
    }

    public GenericListAdapter(Context context, ArrayList<Model> items, PageModel.Type pageType, GenericListListener pl) {
        this(context, -1, items, pageType, pl);
    }

    public GenericListAdapter(Context context, int resourceId, ArrayList<Model> items, PageModel.Type pageType, GenericListListener pl) {
        this.context = context;
        // A null or empty list leaves items null, which getItem and getItemCount treat as no rows.
        if (items != null && !items.isEmpty()) {
            this.items = new ArrayList<>(items);
        }
        this.resourceId = resourceId;
        this.pageType = pageType;
        listener = pl;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public int getFavoritesAdapterType() {
        return favoritesType;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when items are removed or inserted.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items != null && !items.isEmpty() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        if (pageType == PageModel.Type.SCHEDULE) {
            // On schedule pages any ShowModel is a regular row, and every other object, such as a
            // FilterListModel header, is a section row.
            return getItem(position) instanceof ShowModel ? REGULAR_TYPE : SECTION_TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    protected void onBindView(@NonNull GenericViewHolder viewHolder, int position) {
        // The flag is true only for the last row, for example position 4 of 5 items.
        viewHolder.onBindView(getItem(position), position == (getItemCount() - 1));
    }

    @Override
    protected View onCreateItemView(ViewGroup viewGroup, int viewType) {
        switch (pageType) {
            case SCHEDULE:
                if (viewType != SECTION_TYPE)
                    return new ShowCellView(viewGroup.getContext());
                else
                    return LayoutInflater.from(context).inflate(R.layout.show_section_view, viewGroup, false);

            case ACTIVITY:
            case PLAYLIST:
                // Feed cards are built in code rather than inflated, so they get full-width,
                // wrap-height RecyclerView params here.
                FrameLayout feedCardView = new FeedCardView(viewGroup.getContext());
                feedCardView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return feedCardView;

            case REMINDERS:
                return new ShowReminderCellView(context);

            case VIDEOS:
            case PODCAST:
            case PODCAST_PREMIUM:
            case RECENTSHOWS:
                return new VideoCellView(context);

            case FAVORITES:
                return (favoritesType == FAVORITE_TYPE_SONG) ? new SongCellView(viewGroup.getContext()) : new ShowCellView(viewGroup.getContext());

            default:
                // Depends on resourceId from the full constructor or setItemResource; the two
                // shorter constructors leave it at -1.
                return inflater.inflate(resourceId, viewGroup, false);
        }
    }

    @Override
    @NonNull
    public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        switch (pageType) {
            case SCHEDULE:
                if (viewType == SECTION_TYPE) {
                    // Section headers use an anonymous holder that casts the inflated
                    // show_section_view root to TextView and writes the filter type into it.
                    return new GenericViewHolder<FilterListModel>(onCreateItemView(viewGroup, viewType), listener) {
                        @Override
                        public void onBindView(FilterListModel model, boolean hiddenDivider) {
                            super.onBindView(model, hiddenDivider);
                            ((TextView) itemView).setText(model.getFilterType());
                        }
                    };
                }
                return new ShowsViewHolder(onCreateItemView(viewGroup, viewType), listener);
            case ACTIVITY:
            case PLAYLIST:
                return new FeedViewHolder(onCreateItemView(viewGroup, viewType), listener);
            case REMINDERS:
                return new ReminderViewHolder(onCreateItemView(viewGroup, viewType), listener);
            case VIDEOS:
            case RECENTSHOWS:
            case PODCAST:
            case PODCAST_PREMIUM:
                return new VideosHolder(onCreateItemView(viewGroup, viewType), listener);
            case FAVORITES:
                // Must match the view chosen in onCreateItemView: song cells go with
                // SongsViewHolder, and show cells with ShowsViewHolder.
                return (favoritesType == FAVORITE_TYPE_SONG) ? new SongsViewHolder(onCreateItemView(viewGroup, viewType), listener) :
                        new ShowsViewHolder(onCreateItemView(viewGroup, viewType), listener);
            default:
                return new VideosHolder(onCreateItemView(viewGroup, viewType), listener);
        }
    }

    public Model removeItemAtPosition(int position) {
        // Example: removing index 2 from [a, b, c, d] returns c and stores index 2, so undoRemove
        // puts c back between b and d.
        undoModel = items.remove(position);
        undoPosition = position;
        notifyDataSetChanged();
        return undoModel;
    }

    public void setFavoritesAdapterType(int favoritesType) {
        this.favoritesType = favoritesType;
    }

    public void setItemResource(int resource) {
        resourceId = resource;
    }

    public void setItems(ArrayList<Model> items) {
        // Keeps the given list itself, whereas the constructor copies it; passing null here makes
        // the adapter empty.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setPageType(PageModel.Type pageType) {
        this.pageType = pageType;
    }

    /**
     * Re-inserts at the old index, which must still be ≤ the current size. Returns null when
     * nothing was removed since the last undo.
     */
    public Model undoRemove() {
        Model restored = undoModel;
        if (undoModel != null) {
            items.add(undoPosition, undoModel);
            undoModel = null;
            notifyDataSetChanged();
        }

        return restored;
    }


    public interface GenericListListener {

        void onItemClick(Model model, int index);

        void onItemClick(Model model, View topText, int index);

        void setPodcastsResult(String tag);

        void showToast(String text);
    }


}
