/*
 * Adapts a list of browse models into RecyclerView rows of three kinds, chosen by model class:
 * stations, pages and generic lists. Each holder extends BrowseViewHolder, whose onBind looks up
 * the shared views and tags the row with its model before the subclass fills them. Page and list
 * rows show either a child count or, when expanded browse is on in PreferenceSettings and
 * canBeUsedExpanded is set, an inline horizontal list backed by ExpandedStationAdapter with this
 * adapter as its listener. List contents come from a GenericListRequest or from a JSON copy cached
 * in PreferenceSettings, and every tap goes to the optional OnClickListener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.viewholder.GenericViewHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseListAdapterV2 extends RecyclerViewAdapterBase implements GenericListAdapter.GenericListListener {

    /**
     * View-type codes returned by getItemViewType and dispatched on in onCreateViewHolder; station
     * rows also get their own layout.
     */
    private static final int LIST_STATION_MODEL_TYPE = 0;
    private static final int PAGE_MODEL_TYPE = 1;
    private static final int OTHER_MODEL_TYPE = 2;
    private List<Model> browsedModels;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Optional receiver of row taps; null means taps are dropped. Station taps pass the model,
     * while page and list taps pass the tapped view, whose tag holds the model.
     */
    OnClickListener browseListener;
    /**
     * Stays false unless setCanBeUsedExpanded is called, and while false no row shows the inline
     * station list.
     */
    private boolean canBeUsedExpanded;
    /**
     * Read only when a row view is inflated, so changing it affects new holders but not existing
     * ones.
     */
    private boolean isCardItem;

    public interface OnClickListener {
        void onStationClickListener(Model station);

        void onAllClickListener(View listModel);

    }

    /**
     * Looks up a drawable by resource name in the app package; Resources.getIdentifier returns 0
     * when no such drawable exists.
     */
    private int getDrawableResource(String imageName) {
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }

    /**
     * Only CardView roots are styled. isElevated false gives a flat card with no corner radius,
     * elevation or compat padding; the divider is shown either way.
     */
    private void setupCardView(View view, boolean isElevated){
        if (view instanceof CardView){
            CardView cardView = (CardView) view;
            float cornerRadius = isElevated ? context.getResources().getDimension(R.dimen.very_small_padding) : 0;
            float elevation = isElevated ? context.getResources().getDimension(R.dimen.very_small_padding) : 0;
            cardView.findViewById(R.id.card_divider).setVisibility(View.VISIBLE);
            cardView.setRadius(cornerRadius);
            cardView.setCardElevation(elevation);
            cardView.setUseCompatPadding(isElevated);
            cardView.invalidate();
        }
    }

    public BrowseListAdapterV2(Context context, List<Model> browsedModels) {
        this(context, browsedModels, null);
    }

    public BrowseListAdapterV2(Context context, List<Model> browsedModels, OnClickListener clickListener) {
        this.browsedModels = browsedModels;
        this.context = context;
        this.browseListener = clickListener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return browsedModels.size();
    }

    @Override
    public void onBindView(@NonNull GenericViewHolder holder, int position) {
        ((BrowseViewHolder) holder).onBind(position);
    }

    @Override
    public Model getItem(int position) {
        // Returns null only when the list is empty; an out-of-range position on a non-empty list
        // still throws.
        return !browsedModels.isEmpty() ? browsedModels.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is neither a ListStationModel nor a PageModel is bound by
        // OtherModelViewHolder, which casts it to ListModel.
        Model item = browsedModels.get(position);
        if (item instanceof ListStationModel) {
            return LIST_STATION_MODEL_TYPE;
        } else if (item instanceof PageModel) {
            return PAGE_MODEL_TYPE;
        } else {
            return OTHER_MODEL_TYPE;
        }
    }

    @NonNull
    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        int layout;
        // Non-station rows use the card or plain layout depending on isCardItem; station rows
        // always use their own layout.
        layout = isCardItem ? R.layout.browse_list_item_card : R.layout.browse_list_item;

        View listItem;
        if (viewType == LIST_STATION_MODEL_TYPE) {
            listItem = inflater.inflate(R.layout.browse_stations_item, parent, false);
        } else {
            listItem = inflater.inflate(layout, parent, false);
        }
        // Cards get elevation and rounded corners only when expanded browse is on; views that are
        // not CardViews are left untouched by setupCardView.
        setupCardView(listItem, PreferenceSettings.getInstance().isExpandedBrowse());
        return listItem;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal adapter positions, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    @NonNull
    public final GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type picks both the layout in onCreateItemView and the holder class here, so
        // the two choices must agree.
        final View v = onCreateItemView(parent, viewType);
        switch (viewType) {
            case LIST_STATION_MODEL_TYPE:
                return new StationModelViewHolder(v);
            case PAGE_MODEL_TYPE:
                return new PageModelViewHolder(v);
            default:
                return new OtherModelViewHolder(v);
        }
    }

    @Override
    public void onItemClick(Model listItem, View itemView, int index) {
        if (browseListener != null) {
            browseListener.onStationClickListener(listItem);
        }
    }

    /**
     * The two-argument click, toast and podcast callbacks are not acted on by this adapter.
     */
    @Override
    public void onItemClick(Model listItem, int index) {
    }

    @Override
    public void showToast(String body) {

    }

    @Override
    public void setPodcastsResult(String str) {

    }

    public void setCanBeUsedExpanded(boolean canBeUsedExpanded) {
        this.canBeUsedExpanded = canBeUsedExpanded;
    }

    public void setIsCardItem(boolean isCardItem){
        this.isCardItem = isCardItem;
    }

    public class BrowseViewHolder extends GenericViewHolder {
        protected TextView caption;
        TextView childrenCount;
        SimpleDraweeView logo;
        ImageView ourAppImage;
        ProgressBar loadingIndicator;
        RecyclerView stationsList;
        TextView seeAll;
        ExpandedStationAdapter stationsAdapter;
        protected View view;
        Model currentModel;

        BrowseViewHolder(View view) {
            super(view);
            this.view = view;
        }

        /**
         * Views are looked up again on every bind and a new horizontal LayoutManager is installed,
         * so the holder fields always refer to this row's view tree.
         */
        public void onBind(int position) {
            currentModel = browsedModels.get(position);
            caption = view.findViewById(R.id.browseTextView);
            // The caption aligns right in RTL locales and left otherwise, vertically centred
            // either way.
            caption.setGravity(Gravity.CENTER_VERTICAL | (LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT));
            logo = view.findViewById(R.id.browseImageView);
            ourAppImage = view.findViewById(R.id.our_app_checker);
            stationsList = itemView.findViewById(R.id.horizontalStationsList);
            seeAll = itemView.findViewById(R.id.view_all_stations);
            LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            stationsList.setLayoutManager(llm);

            loadingIndicator = itemView.findViewById(R.id.children_count_loader_indicator);
            // The loader is tinted only in dark mode, and only when the layout contains one.
            if (PreferenceSettings.getInstance().isDarkMode() && loadingIndicator != null) {
                int loaderColor = ContextCompat.getColor(itemView.getContext(), R.color.gray11);
                loadingIndicator.getIndeterminateDrawable().setTint(loaderColor);
            }

            // The model tag lets click listeners that receive this view recover the bound model.
            view.setTag(currentModel);
        }
    }

    private class StationModelViewHolder extends BrowseViewHolder {

        public StationModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            ListStationModel station = (ListStationModel) currentModel;
            // The marker is selected exactly when the station has a non-empty WLS value.
            if (station.getStationWLS() == null || station.getStationWLS().equals("")) {
                ourAppImage.setSelected(false);

            } else {
                ourAppImage.setSelected(true);
            }
            caption.setText(station.getName());

            // The logo is decoded at 100 by 100 pixels, and passing the old controller lets Fresco
            // reuse it when the row is recycled.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(station.getStationLogo()))
                    .setResizeOptions(new ResizeOptions(100, 100))
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(logo.getController())
                    .setImageRequest(imageRequest)
                    .build();

            // The album cover placeholder is shown while loading and when the request fails.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .setPlaceholderImage(R.drawable.album_cover_placeholder)
                    .build();
            logo.setHierarchy(hierarchy);
            logo.setController(controller);
            // The listener reads currentModel at tap time, so it reports the model of the latest
            // bind.
            view.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickListener listener = browseListener;
                    if (listener != null) {
                        listener.onStationClickListener(currentModel);
                    }
                }
            });
            view.findViewById(R.id.card_divider).setVisibility(View.VISIBLE);
        }
    }

    private class PageModelViewHolder extends BrowseViewHolder {

        PageModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            if (ourAppImage != null) {
                ourAppImage.setVisibility(View.GONE);
            }
            PageModel node = (PageModel) currentModel;
            caption.setText(node.getTitle(context));
            caption.setTextColor(ContextCompat.getColorStateList(context, R.color.browse_selector));
            List<Model> models = null;
            int imageRes = 0;
            childrenCount = view.findViewById(R.id.children_count);
            // Only RECENT and MY_STATIONS supply an icon and a station list; other page types keep
            // icon 0 and a null list.
            switch (node.getType()) {
                case RECENT:
                    imageRes = R.drawable.ic_drawer_recent;
                    models = PreferenceSettings.getInstance().readRecentList();
                    break;
                case MY_STATIONS:
                    imageRes = R.drawable.ic_drawer_my_stations;
                    models = PreferenceSettings.getInstance().getStationsFromFavorites();
                    break;
            }

            // Expanded mode needs the preference, the adapter flag and at least one stored
            // station; otherwise the row falls back to a count, for example 3 recent stations show
            // 3 and a null list shows 0.
            if (PreferenceSettings.getInstance().isExpandedBrowse() && models != null && models.size() != 0 && canBeUsedExpanded) {
                stationsAdapter = new ExpandedStationAdapter(context, models, BrowseListAdapterV2.this);
                stationsList.setAdapter(stationsAdapter);
                stationsList.setVisibility(View.VISIBLE);
                childrenCount.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);

                seeAll.setText(LocaleUtils.getInstance().getString(R.string.see_all_title));
                seeAll.setVisibility(View.VISIBLE);
                // The see-all view carries the model as its tag, since onAllClickListener receives
                // that view rather than the row.
                seeAll.setTag(currentModel);
                seeAll.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(v);
                        }
                    }
                });


            } else {
                childrenCount.setText(String.valueOf(models == null ? 0 : models.size()));
                childrenCount.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                stationsList.setVisibility(View.GONE);
                seeAll.setVisibility(View.GONE);

            }

            logo.setImageResource(imageRes);
            // Tapping anywhere on a page row also reports onAllClickListener with the row view,
            // which onBind tagged with its model.
            view.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickListener listener = browseListener;
                    if (listener != null) {
                        listener.onAllClickListener(v);
                    }
                }
            });

        }
    }

    private class OtherModelViewHolder extends BrowseViewHolder {

        OtherModelViewHolder(View view) {
            super(view);
        }

        /**
         * Shows either an inline station list or a child count for a fetched or cached list.
         * hasStations looks only at the first item, so a list counts as stations when that item is
         * a ListStationModel.
         */
        private void setupExpandedBrowse(View view, GenericListModel listModel, ListModel model) {
            ArrayList<Model> listItems = listModel.getListItems();
            boolean hasStations = listItems != null && !listItems.isEmpty() && listItems.get(0) instanceof ListStationModel;

            if (PreferenceSettings.getInstance().isExpandedBrowse() && canBeUsedExpanded && hasStations) {
                stationsAdapter = new ExpandedStationAdapter(context, listModel.getListItems(), BrowseListAdapterV2.this);
                stationsList.setAdapter(stationsAdapter);
                stationsList.setVisibility(View.VISIBLE);
                childrenCount.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                // The bold caption marks the expanded state; onBind resets it to normal.
                caption.setTypeface(caption.getTypeface(), Typeface.BOLD);
                seeAll.setText(LocaleUtils.getInstance().getString(R.string.see_all_title));
                seeAll.setVisibility(View.VISIBLE);
                seeAll.setTag(currentModel);
                seeAll.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(v);
                        }
                    }
                });
            }else {
                // Caches the list as text under its list id; onBind reads this entry back and
                // parses it as JSON, so the string GenericListModel.toString gives must be
                // parseable by its JSONObject constructor. Only this branch writes the entry, so
                // rows shown expanded are requested again on each bind.
                PreferenceSettings.getInstance().storeItemsCount(model.getListID(), listModel.toString());
                // The fetched item count replaces any count text set from the model in onBind; for
                // example, a list of 12 items shows 12.
                childrenCount.setText(String.valueOf(listModel.getListItems().size()));
                childrenCount.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                stationsList.setVisibility(View.GONE);
                seeAll.setVisibility(View.GONE);

                // Count rows are drawn as flat cards regardless of the expanded preference.
                setupCardView(view, false);
            }
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            if (ourAppImage != null) {
                ourAppImage.setVisibility(View.GONE);
            }
            // A null model leaves the text, logo and count from an earlier bind untouched.
            final ListModel item = (ListModel) currentModel;
            if (item != null) {
                caption.setText(item.getText());
                // An expanded list's bold caption doesn't carry over to a recycled row.
                caption.setTypeface(Typeface.create(caption.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                caption.setTextColor(ContextCompat.getColorStateList(context, R.color.browse_selector));
                if (!TextUtils.isEmpty(item.getImageSource())) {
                    logo.setVisibility(View.VISIBLE);
                    // The image source is a drawable name resolved through getDrawableResource.
                    logo.setImageResource(getDrawableResource(item.getImageSource()));
                } else {
                    logo.setVisibility(View.GONE);
                }

                childrenCount = view.findViewById(R.id.children_count);
                // The model's own count text is shown first and may be replaced once the list
                // contents are known.
                if (item.getChildrenCount() != null) {
                    childrenCount.setText(item.getChildrenCount());
                    childrenCount.setVisibility(View.VISIBLE);
                } else {
                    childrenCount.setVisibility(View.GONE);
                }

                // With no cached list for this id a GenericListRequest is sent; otherwise the
                // cached copy is used without a request.
                if (TextUtils.isEmpty(PreferenceSettings.getInstance().restoreItemsCount(item.getListID()))) {
                    ModelRequest request = new GenericListRequest(item.getListID());
                    request.setHandler(new ModelRequest.ResponseHandler() {
                        @Override
                        public void onFailure(ModelRequest request, Throwable error, String errorString) {
                            // On failure the count is hidden and nothing is cached, so the next
                            // bind requests again. A holder rebound to another row meanwhile is
                            // left alone.
                            if (currentModel == item) {
                                childrenCount.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onSuccess(ModelRequest request, Model model) {
                            if (request instanceof GenericListRequest) {
                                // Results are applied only if this holder is still bound to the
                                // same model object, since it may have been recycled for another
                                // row while the request was pending.
                                if (model instanceof GenericListModel && currentModel == item) {
                                    GenericListModel listModel = (GenericListModel) model;
                                    setupExpandedBrowse(view, listModel, item);
                                }
                            }
                        }
                    });
                    request.send();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(PreferenceSettings.getInstance().restoreItemsCount(item.getListID()));
                        GenericListModel genericListModel = new GenericListModel(jsonObject);
                        setupExpandedBrowse(view, genericListModel, item);
                    } catch (JSONException e) {
                        // A cached entry that is not valid JSON just hides the count and is not
                        // cleared.
                        childrenCount.setVisibility(View.GONE);
                    }
                }
                // Row taps report the row view, whose tag is the model set in
                // BrowseViewHolder.onBind.
                view.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnClickListener listener = browseListener;
                        if (listener != null) {
                            listener.onAllClickListener(v);
                        }
                    }
                });
            }
        }
    }


}
