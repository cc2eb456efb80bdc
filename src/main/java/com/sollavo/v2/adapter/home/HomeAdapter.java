/*
 * Supplies a RecyclerView home page with an optional hero row at adapter position 0, followed by
 * one cell per tile. Data arrives through setFeeds/setFeed, setCurrentShow and setPlayingSong.
 * These update shared fields (hero type, show, song, image, ratio, heroes list, tiles) that
 * getItemType reads to decide whether row 0 is a scrolling hero list, a show/song/image hero, or
 * simply the first tile. When heroes exist, an extra item built from the current show, song or
 * image can be kept at the head of the heroes list, and each hero is linked to the tile whose
 * source equals its open-list value. Clicks and long clicks go to an OnItemClickListener, with the
 * adapter position shifted back by one when a header row is present.
 */
package com.sollavo.v2.adapter.home;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.models.section.HeroItem;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.TwitterTextView;
import com.sollavo.v2.view.hero.HeroView;
import com.sollavo.v2.view.hero.RootHeroView;
import com.sollavo.v2.view.hero.SectionHeroView;
import com.sollavo.v2.viewholder.hero.ScrollHeroViewHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HomeAdapter extends HomeTilesAdapter<HomeViewHolder> {
    private static final String TAG = HomeAdapter.class.getSimpleName();
    private static final int TYPE_SHOW = 0;
    private static final int TYPE_SONG = 1;
    private static final int TYPE_FEED = 2;
    private static final int TYPE_SCROLLABLE = 3;
    /**
     * Tiles in feed order; row positions map onto this list through getTilePosition, and tile
     * holders index it directly.
     */
    private final List<TileModel> mTiles = new ArrayList<>();
    private FeedModel.HeroType mHeroType;
    private ShowModel mCurrentShow;
    private SongModel mPlayingSong;
    private String mHeroImage;
    private float mHeroRatio;
    private OnItemClickListener mListener;
    private boolean isTileHasMargins = false;
    private Lifecycle lifecycle;
    private boolean allowAdRequest = false;
    private boolean isAdAvailable = false;
    /**
     * Most recently created hero view of either kind; removeObserver, setAllowAdRequest and
     * onHeroItemClick act only on this one view.
     */
    private RootHeroView heroView;
    private FragmentActivity fragmentActivity;
    /**
     * Shared with the scroll hero holder, which receives this same list object, so later in-place
     * edits here (clear, addAll, set, add) change what that holder reads.
     */
    private ArrayList<HeroItem> heroesList = new ArrayList<>();

    public HomeAdapter(FragmentActivity activity, @NonNull Lifecycle lifecycle) {
        super(activity, lifecycle);
        try {
            this.fragmentActivity = activity;
            this.lifecycle = lifecycle;
            PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
            if (features != null) {
                // A column count configured for the current station takes priority; zero or less
                // means none was found, so the page features value is used.
                int numOfColumns = getNumOfColumns();
                if(numOfColumns <= 0) {
                    numOfColumns = features.getNumOfColumns();
                }
                // Margins apply only to three-column grids with the tile-margin flag on; this flag
                // later selects the tile layout, scale type and text rules.
                isTileHasMargins = numOfColumns == 3 && features.getUseTileMargin();
                isAdAvailable = features.isExtraAdAvailable();
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            isTileHasMargins = true;
            isAdAvailable = false;
        }

    }

    @NotNull
    @Override
    public HomeViewHolder createHolder(@NotNull ViewGroup viewGroup, int viewType) {
        Log.e("Timing", "onCreateViewHolder");
        switch (viewType) {
            case TYPE_FEED:
                // The margin flag chosen in the constructor decides between the two tile layouts.
                int layoutId = isTileHasMargins ? R.layout.item_home_tile : R.layout.item_home_tile_new;
                View v = ((LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, viewGroup, false);
                Log.e("Timing", "onCreateViewHolder. Created TileViewHolder");
                return new TileViewHolder(v);
            case TYPE_SCROLLABLE:
                // The scrollable hero is built in code rather than inflated, and is sized to the
                // hero height. It observes the lifecycle and gets the current ad flags before it
                // is wrapped together with the shared heroes list.
                heroView = new SectionHeroView(viewGroup.getContext());
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, calculateHeroHeight(viewGroup.getContext()));
                heroView.setLayoutParams(layoutParams);
                heroView.setAdAvailable(isAdAvailable);
                heroView.removeCornerRadius();
                lifecycle.addObserver(heroView);
                heroView.setAllowAdRequest(allowAdRequest);
                return new ScrollHeroViewHolder((SectionHeroView) heroView, fragmentActivity, heroesList, this::onHeroItemClick);
            default:
                Logger.logD("Setup her view");
                // Reached for TYPE_SHOW and TYPE_SONG; both use the same HeroView, and onBindView
                // chooses what to show from the row type.
                heroView = new HeroView(viewGroup.getContext());
                ViewGroup.LayoutParams heroLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, calculateHeroHeight(viewGroup.getContext()));
                heroView.setLayoutParams(heroLayoutParams);
                heroView.setAdAvailable(isAdAvailable);
                heroView.removeCornerRadius();
                if (lifecycle != null) {
                    lifecycle.addObserver(heroView);
                }
                heroView.setAllowAdRequest(allowAdRequest);
                return new HeroViewHolder((HeroView) heroView);
        }
    }

    // Hero takes 30% of the screen height
    private int calculateHeroHeight(Context context) {
        // With a screen 2000 px tall the result is 2000*30/100 = 600 px. Integer math truncates,
        // so 1999 px gives 599 px.
        int currentHeight = context.getResources().getDisplayMetrics().heightPixels;
        return currentHeight * 30 / 100;
    }

    /**
     * Links each hero to the first tile whose source equals the hero's open-list value;
     * TextUtils.equals counts two nulls as equal. A hero with no match keeps whatever related tile
     * it already had.
     */
    private void findRelatedTile() {
        if (heroesList != null && !heroesList.isEmpty()) {
            for (HeroItem hero : heroesList) {
                for (TileModel tile : mTiles) {
                    if (TextUtils.equals(tile.getSource(), hero.getOpenList())) {
                        hero.setRelatedTile(tile);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the column count of the current station's config, or of the "global_pages" entry in
     * the full radio app. It returns 0 when there are no client features or no such station, and
     * callers treat 0 as "use the page default".
     */
    private int getNumOfColumns() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            stationId = "global_pages";
        }
        PageFeatureModel pageFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (pageFeaturesModel != null) {
            StationModel stationModel = pageFeaturesModel.getStation(stationId);
            if (stationModel != null) {
                return stationModel.getNumOfColumns();
            }
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        // One extra row is counted whenever row 0 is a hero rather than a tile; for example, 10
        // tiles under a show hero give 11 rows.
        return mTiles.size() + (getItemViewType(0) == TYPE_FEED ? 0 : 1);
    }

    @Override
    public int getItemType(int position) {
        // Only row 0 can be a hero, and only once a hero type is set. A non-empty heroes list wins
        // over every hero type.
        if (position == 0 && mHeroType != null) {
            if (heroesList != null && !heroesList.isEmpty()) {
                return TYPE_SCROLLABLE;
            }
            switch (mHeroType) {
                case SHOW:
                    // A SHOW hero without a show falls back to a plain tile row. A SONG hero falls
                    // back from song to show to tile, and an IMAGE hero is a hero even when no
                    // image is set. Any other hero type reaches the final TYPE_FEED.
                    return mCurrentShow != null ? TYPE_SHOW : TYPE_FEED;
                case SONG:
                    return mPlayingSong != null ? TYPE_SONG : mCurrentShow != null ? TYPE_SHOW : TYPE_FEED;
                case IMAGE:
                    return TYPE_SHOW;
            }
        }
        return TYPE_FEED;
    }

    @Override
    public int getItemsCount() {
        return mTiles.size() + (getItemViewType(0) == TYPE_FEED ? 0 : 1);
    }

    @Override
    public int getTilePosition(int position) {
        // With a header, row 3 maps to tile 2 and row 0 maps to -1; click handlers reject such
        // negative indexes.
        return getItemViewType(0) == TYPE_FEED ? position : position - 1;
    }

    @Override
    public boolean isHeader(int position) {
        boolean isHeader = false;
        // This follows getItemType: under SHOW the row counts as a header only with a show, an
        // IMAGE hero always does, and a non-empty heroes list makes any hero type a header.
        if (position == 0 && mHeroType != null) {
            switch (mHeroType) {
                case SHOW:
                    isHeader = mCurrentShow != null;
                    break;
                case IMAGE:
                    isHeader = true;
                    break;
                case SONG:
                    isHeader = mPlayingSong != null || mCurrentShow != null;
                    break;
            }

            if (!isHeader) {
                isHeader = heroesList != null && !heroesList.isEmpty();
            }
        }
        return isHeader;
    }

    @Override
    public void removeObserver() {
        // Only the last hero view created is detached; hero views from earlier createHolder calls
        // keep their observer registration.
        if (lifecycle != null && heroView != null) {
            lifecycle.removeObserver(heroView);
        }
    }

    @Override
    public void setAllowAdRequest(boolean allowAdRequest) {
        // Stored so hero views created later start with this value, and pushed at once to the
        // current hero view.
        this.allowAdRequest = allowAdRequest;
        if (heroView != null) {
            heroView.setAllowAdRequest(allowAdRequest);
        }
    }

    @Override
    public void setCurrentShow(ShowModel show) {
        Log.d(TAG, "setting current show");
        // A null show is ignored, so the current show can never be cleared through this method.
        if (show == null) {
            return;
        }

        boolean isTheSameShow = show.equals(mCurrentShow);
        // A different show rebuilds the current-show entry at the head of the heroes list.
        if (!isTheSameShow) {
            mCurrentShow = show;
            setupHeroListWithCurrent();
        }
        // The list is not refreshed for the same show, or while the hero type is SONG, where the
        // hero row is driven by the song.
        if (mHeroType == FeedModel.HeroType.SONG || isTheSameShow) {
            return;
        }
        Log.d(TAG, "current show is set");
        notifyDataSetChanged();
    }

    public void setFeed(final List<TileModel> tileModels) {
        // The list is replaced, not merged; a null argument leaves it empty.
        mTiles.clear();
        if (null != tileModels) {
            mTiles.addAll(tileModels);
        }
        // Heroes are re-linked after every tile change because their related tiles come from this
        // list.
        findRelatedTile();
        notifyDataSetChanged();
    }

    @Override
    public void setFeeds(@Nullable FeedModel feedModel, boolean updateAdapter) {
        if (feedModel != null) {
            List<HeroItem> feedHeroes = feedModel.getHeroesList();
            // The heroes list is replaced only when the new feed brings heroes; a feed without
            // heroes keeps the previous ones.
            if (feedHeroes != null && !feedHeroes.isEmpty()) {
                heroesList.clear();
                heroesList.addAll(feedHeroes);
            }
            setHeroType(feedModel.getHeroType());
            setHeroImage(feedModel.getHeroImage());
            // The current item is built with this feed's hero type and image.
            setupHeroListWithCurrent();
            setHeroRatio(feedModel.getHeroRatio());
            // Tiles are set last, so findRelatedTile also sees the current item just added to the
            // heroes list, which only matches a tile whose source is "CurrentShow".
            setFeed(feedModel.getTiles());
        }
    }

    public void setHeroImage(String heroImage) {
        // Setting null while the image is null still notifies, because the equality check only
        // runs on a non-null current value.
        if (mHeroImage != null && mHeroImage.equals(heroImage)) {
            return;
        }
        mHeroImage = heroImage;
        notifyDataSetChanged();
    }

    public void setHeroRatio(float ratio) {
        // Exact float comparison: 1.5f after 1.5f is skipped, but any small difference triggers a
        // full refresh.
        if (mHeroRatio == ratio) {
            return;
        }
        mHeroRatio = ratio;
        notifyDataSetChanged();
    }

    public void setHeroType(FeedModel.HeroType heroType) {
        // Assigning null over null is not caught by the check and triggers a refresh.
        if (mHeroType != null && mHeroType == heroType) {
            return;
        }
        mHeroType = heroType;
        notifyDataSetChanged();
    }

    @Override
    public void setOnItemClickListener(@NonNull OnItemClickListener l) {
        mListener = l;
    }

    @Override
    public void setPlayingSong(SongModel song) {
        Log.d(TAG, "setting current song");
        // Unlike setCurrentShow, a null song is accepted, so passing null clears a playing song
        // and rebuilds the current item.
        boolean isTheSameSong = mPlayingSong != null && mPlayingSong.equals(song);
        if (!isTheSameSong) {
            mPlayingSong = song;
            setupHeroListWithCurrent();
        }
        // && binds tighter than ||. The refresh is skipped for the same song, or when a non-SONG
        // hero type is set; with a null hero type the list is still refreshed.
        if (mHeroType != null && mHeroType != FeedModel.HeroType.SONG || isTheSameSong) {
            return;
        }
        Log.d(TAG, "current song is set");
        notifyDataSetChanged();
    }

    /**
     * Keeps at most one generated entry at index 0 of the heroes list, built from the show, the
     * song or the hero image according to the hero type. It runs only when client features exist,
     * the current-to-heroes flag is on, and the list already holds heroes.
     */
    private void setupHeroListWithCurrent() {
        PageFeatureModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null) {
            boolean addCurrentToHeroList = clientFeatures.isCurrentToHeroes();
            if (heroesList != null && !heroesList.isEmpty() && addCurrentToHeroList) {
                HeroItem currentHero = null;
                // For IMAGE the entry uses mHeroImage, so the image must be set before this runs;
                // setFeeds sets it first.
                if (mHeroType == FeedModel.HeroType.SHOW && mCurrentShow != null) {
                    currentHero = new HeroItem();
                    currentHero.setUrl(mCurrentShow.getImageUrl());
                    currentHero.setTitle(mCurrentShow.getName());
                    currentHero.setSubtitle(mCurrentShow.getDescription());
                } else if (mHeroType == FeedModel.HeroType.SONG && mPlayingSong != null) {
                    currentHero = new HeroItem();
                    currentHero.setUrl(mPlayingSong.getImageUrl());
                    currentHero.setTitle(mPlayingSong.getTitle());
                    currentHero.setSubtitle(mPlayingSong.getArtist());
                } else if (mHeroType == FeedModel.HeroType.IMAGE && mHeroImage != null) {
                    currentHero = new HeroItem();
                    currentHero.setUrl(mHeroImage);
                }
                if (currentHero != null) {
                    // The "CurrentShow" marker is used for every hero type. It lets a later call
                    // replace the existing generated entry instead of stacking another one at the
                    // front.
                    currentHero.setOpenList("CurrentShow");
                    HeroItem firstHero = heroesList.get(0);
                    boolean isCurrentShowRelatedToHero = TextUtils.equals("CurrentShow", firstHero.getOpenList());
                    if (isCurrentShowRelatedToHero) {
                        Logger.logD("First Item is already currentShow item. Upgrade it");
                        heroesList.set(0, currentHero);
                    } else {
                        Logger.logD("First Item is NOT currentShow item.Add it");
                        heroesList.add(0, currentHero);
                    }
                }
            } else {
                Logger.logD(TAG + ": heroes list is empty. Skip configuration");
            }
        }
    }

    @Override
    public void search(@NotNull String query) {
        //not supported in home page
    }

    /**
     * Click callback given to the scroll hero holder. It reports only under a SHOW hero type while
     * row 0 is the scroll hero, passing the current show (which may be null) and the latest hero
     * view. It returns null for the Kotlin Unit result.
     */
    public Unit onHeroItemClick(SectionHeroView sectionHeroView, Integer adapterPosition) {
        if (mListener != null && mHeroType == FeedModel.HeroType.SHOW
                && getItemViewType(adapterPosition) == TYPE_SCROLLABLE) {
            mListener.onHeroClick(mCurrentShow, heroView);
        }
        Logger.logD("On Hero item click");
        return null;
    }


    public class HeroViewHolder extends HomeViewHolder {

        HeroView heroView;

        HeroViewHolder(@NonNull final View view) {
            super(view);
            this.heroView = (HeroView) view;
            // Blur is used unless this is the full radio app or the client features ask for a
            // stretched hero; with no client features, blur is on.
            heroView.needToUseMeasuredDimension(false);

            PageFeatureModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            boolean useBlur = !AppConfigDataStore.getInstance().isFullSollavoRadioApp()
                    && (clientFeatures == null || !clientFeatures.isStretchedHero());
            heroView.setBlurBackground(useBlur);
        }

        @Override
        public void handleClick(@NotNull View v) {
            // Clicks are reported only for a SHOW hero whose row resolved to TYPE_SHOW, so song
            // and image heroes do not send a hero click.
            if (mListener != null && mHeroType == FeedModel.HeroType.SHOW &&
                    HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW) {
                mListener.onHeroClick(mCurrentShow, heroView);
            }
        }

        @Override
        public void onBindView(int position) {
            // The ratio is applied on every bind, so a changed ratio takes effect after the
            // refresh that setHeroRatio sends.
            heroView.setImageRatio(mHeroRatio);
            switch (getItemViewType()) {
                case TYPE_SHOW:
                    // Under TYPE_SHOW, a non-empty image with an IMAGE hero type shows the bare
                    // image without the like control; otherwise the current show is shown with it.
                    if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
                        heroView.hideLikeView();
                        heroView.setImage(mHeroImage);
                    } else {
                        heroView.showLikeView();
                        heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME);
                    }
                    break;
                case TYPE_SONG:
                    heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME);
                    break;
            }
        }
    }

    public class TileViewHolder extends HomeViewHolder implements View.OnLongClickListener {
        SimpleDraweeView ivImage;
        TextView tvTitle;
        TwitterTextView tvSubtitle;
        int numOfColumns;
        ViewGroup textContainer;
        ViewGroup imagesContainer;
        CardView webTile;
        CardView originalTile;
        WebView tileWebView;
        ImageView socialImg;
        View itemView;
        int defaultHeight = 0;

        TileViewHolder(@NonNull final View view) {
            super(view);
            try {
                this.itemView = view;

                tvTitle = view.findViewById(R.id.home_tile_title);
                socialImg = view.findViewById(R.id.social_icon);
                // Right-aligned titles apply only to margin tiles in an RTL locale, outside the
                // Galatz app.
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp() && LocaleUtils.getInstance().isRtlLocale())
                    tvTitle.setGravity(Gravity.RIGHT);
                tvSubtitle = view.findViewById(R.id.home_tile_subtitle);
                ivImage = view.findViewById(R.id.home_tile_image);
                imagesContainer = view.findViewById(R.id.images_container);
                textContainer = view.findViewById(R.id.tile_text_container);
                webTile = view.findViewById(R.id.webTileHolder);
                originalTile = view.findViewById(R.id.originalTileHolder);
                tileWebView = view.findViewById(R.id.tileWebView);
                view.setOnLongClickListener(this);

                // Falls back to the client features' count when no station count exists. If those
                // features are null, the exception is caught below and the remaining setup is
                // skipped.
                this.numOfColumns = getNumOfColumns();
                if (this.numOfColumns <= 0) {
                    this.numOfColumns = SollavoDataStore.getInstance().getClientFeatures().getNumOfColumns();
                }
                DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
                // One- or two-column grids get square cells sized from the screen width: 1080 px
                // over 2 columns gives 540×540 px. Wider grids keep the layout's own size.
                if (numOfColumns <= 2) {
                    defaultHeight = displayMetrics.widthPixels / numOfColumns;
                    itemView.setLayoutParams(new GridLayoutManager.LayoutParams(defaultHeight, defaultHeight));
                }
                if (numOfColumns == 1) {
                    textContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    // With more than one column the text takes weight 40, against the image's
                    // weight 60 from changeImageContainerSize.
                    textContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 40));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void changeImageContainerSize(boolean isNeedToHideImage) {
            // Margin tiles keep the layout's image sizing, except in the Galatz app.
            if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
                return;
            }
            LinearLayout.LayoutParams imgParams;
            if (isNeedToHideImage) {
                // With no image, the container wraps its content and any card corners and compat
                // padding are removed, so nothing empty remains visible.
                imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (imagesContainer instanceof CardView) {
                    ((CardView) imagesContainer).setRadius(0);
                    ((CardView) imagesContainer).setUseCompatPadding(false);
                }
            } else {
                imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 60);
                if (numOfColumns == 1) {
                    // In one column the image gets 60% of the square side: 1080 px wide gives 648
                    // px.
                    imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight * 60 / 100);
                }
            }
            if (numOfColumns == 1) {
                // A single-column cell drops its fixed square height and wraps, so hidden or
                // shorter images shrink the row.
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            imagesContainer.setLayoutParams(imgParams);
        }

        @Override
        public void handleClick(@NotNull View v) {
            if (mListener != null) {
                // Maps the adapter position to a tile index; -1 means the header row, which is
                // logged instead of indexing the list.
                final int position = getTilePosition(getAdapterPosition());
                if (position >= 0) {
                    mListener.onTileClick(mTiles.get(position), position, itemView);
                } else {
                    Logger.logE("FATAL ERROR: Position less then 0");
                }
            }
        }

        @Override
        public void onBindView(int position) {
            // The bound position is used directly as an index into mTiles.
            final TileModel tile = mTiles.get(position);
            if (tile.getType() == TileModel.Type.WEB) {
                webTile.setVisibility(View.VISIBLE);
                originalTile.setVisibility(View.GONE);
                tileWebView.clearFocus();
                // Every touch on the web tile is consumed, so the page cannot scroll or take
                // input; lifting the finger acts as a tile click.
                tileWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            handleClick(v);
                        }
                        return true;
                    }
                });
                tileWebView.getSettings().setLoadWithOverviewMode(true);
                tileWebView.getSettings().setUseWideViewPort(false);
                tileWebView.setInitialScale(100);
                tileWebView.getSettings().setBuiltInZoomControls(true);
                tileWebView.getSettings().setDisplayZoomControls(false);
                tileWebView.getSettings().setSupportZoom(false);
                tileWebView.getSettings().setAppCacheEnabled(true);
                tileWebView.getSettings().setDatabaseEnabled(true);
                tileWebView.getSettings().setDomStorageEnabled(true);
                tileWebView.setHorizontalScrollBarEnabled(false);
                tileWebView.setVerticalScrollBarEnabled(false);
                tileWebView.setWebChromeClient(new WebChromeClient());
                tileWebView.setWebViewClient(new WebViewClient());
                String userAgent = tileWebView.getSettings().getUserAgentString();
                tileWebView.getSettings().setUserAgentString(userAgent);
                // Settings and clients are applied again on each bind, before the tile's source
                // URL is loaded.
                tileWebView.loadUrl(tile.getSourceUrl());
            } else {
                webTile.setVisibility(View.GONE);
                originalTile.setVisibility(View.VISIBLE);
                if (!isTileHasMargins) {
                    // Tiles without margins get rounded corners from the tab_indicator dimension.
                    originalTile.setRadius(fragmentActivity.getResources().getDimension(R.dimen.tab_indicator));
                }
                if (!AppConfigDataStore.getInstance().isGalatzApp()) {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(tile.getTileTitle(tvTitle.getContext()));
                    if (TextUtils.isEmpty(tvTitle.getText())) {
                        tvTitle.setVisibility(View.GONE);
                    }
                    tvSubtitle.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.tiles_subtitle_color));
                } else {
                    // In the Galatz app no new title text is set here; the title is only hidden
                    // when its current text is empty.
                    if (TextUtils.isEmpty(tvTitle.getText())) {
                        tvTitle.setVisibility(View.GONE);
                    }
                    tvSubtitle.setTextColor(ContextCompat.getColor(fragmentActivity, R.color.gray7));
                }

                // Social, video and podcast tiles always hide the title, whatever the branch above
                // decided.
                if (EnumSet.of(TileModel.Type.FACEBOOK, TileModel.Type.TWITTER, TileModel.Type.VIDEO, TileModel.Type.PODCAST, TileModel.Type.INSTAGRAM)
                        .contains(tile.getType())) {
                    tvTitle.setVisibility(View.GONE);
                }
                // INVISIBLE rather than GONE keeps the icon's space in the layout for tiles
                // without an icon.
                socialImg.setVisibility(View.INVISIBLE);
                if (EnumSet.of(TileModel.Type.FACEBOOK, TileModel.Type.TWITTER, TileModel.Type.VIDEO,
                        TileModel.Type.TWITTER_NEWS, TileModel.Type.INSTAGRAM).contains(tile.getType())) {
                    // Only these five types reach getDrawableResId here. TWITTER_NEWS falls into
                    // its default branch and gets a store, WhatsApp or article icon chosen by its
                    // click URL.
                    @DrawableRes int drawableRes = getDrawableResId(tile);
                    socialImg.setImageResource(drawableRes);
                    socialImg.setVisibility(View.VISIBLE);
                }
                // Only Twitter tiles keep subtitle formatting; every other type has it suppressed.
                tvSubtitle.setSuppressFormatting(tile.getType() != TileModel.Type.TWITTER);
                // Margin tiles outside Galatz show the subtitle field, or the title for streams;
                // every other case shows the title.
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
                    if (tile.getType() == TileModel.Type.STREAM) {
                        tvSubtitle.setText(tile.getTitle());
                    } else {
                        tvSubtitle.setText(tile.getTileSubtitle());
                    }
                } else {
                    tvSubtitle.setText(tile.getTitle());
                }
                // Without margins, a hidden title lets the subtitle grow (18 in one column, 12
                // otherwise) and take the title's top padding; a visible title is sized 14 and the
                // subtitle loses its padding.
                if (!isTileHasMargins) {
                    if (tvTitle.getVisibility() == View.GONE) {
                        float subtitleSize = (numOfColumns == 1) ? 18 : 12;
                        tvSubtitle.setTextSize(subtitleSize);
                        tvSubtitle.setPadding(0, tvTitle.getPaddingTop(), 0, 0);
                    } else {
                        tvTitle.setTextSize(14);
                        tvSubtitle.setPadding(0, 0, 0, 0);
                        tvTitle.setPadding(0, tvTitle.getPaddingTop(), 0, 0);
                    }
                }
                setImage(tile);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListener != null) {
                int position = getTilePosition(getAdapterPosition());
                if (position >= 0) {
                    mListener.onLongTileClick(mTiles.get(position), position, itemView);
                } else {
                    Logger.logE("FATAL ERROR: Position less then 0");
                }
            }
            // Returns true even with no listener, so a long press never also fires a normal click.
            return true;
        }

        public void setImage(final TileModel tile) {
            String url = tile.getImageUrl();
            // An image is shown only with a URL and nonzero thumbnail width and height; otherwise
            // the image is hidden and its container collapsed.
            if (!TextUtils.isEmpty(url) && tile.getThumbnailWidth() != 0 && tile.getThumbnailHeight() != 0) {
                ivImage.setVisibility(View.VISIBLE);
                changeImageContainerSize(false);
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(true).build();
                // Reusing the old controller lets Fresco recycle the view's pipeline; animated
                // images start playing on their own.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(ivImage.getController())
                        .setAutoPlayAnimations(true)
                        .setImageRequest(imageRequest)
                        .build();

                // Margin tiles fit the whole image inside the cell; other tiles crop it to fill.
                // The same placeholder is used while loading and on failure.
                ScalingUtils.ScaleType scaleType = isTileHasMargins ? ScalingUtils.ScaleType.FIT_CENTER : ScalingUtils.ScaleType.CENTER_CROP;
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(fragmentActivity.getResources())
                        .setFailureImage(R.drawable.album_cover_placeholder)
                        .setPlaceholderImage(R.drawable.album_cover_placeholder)
                        .setActualImageScaleType(scaleType)
                        .build();
                ivImage.setHierarchy(hierarchy);

                ivImage.setController(controller);
            } else {
                ivImage.setVisibility(View.GONE);
                changeImageContainerSize(true);
            }
        }

        @DrawableRes
        private int getDrawableResId(TileModel tile) {
            // Each icon has an RTL twin, chosen from the current locale.
            boolean isRtlLocale = LocaleUtils.getInstance().isRtlLocale();
            switch (tile.getType()) {
                case LISTEN_AGAIN:
                case STREAM:
                    return isRtlLocale ? R.drawable.ic_tile_listen_rtl : R.drawable.ic_tile_listen;
                case PRIVATE_COLLECTION:
                    return isRtlLocale ? R.drawable.ic_tile_private_collection_rtl : R.drawable.ic_tile_private_collection;
                case FACEBOOK:
                    return isRtlLocale ? R.drawable.ic_tile_facebook_rtl : R.drawable.ic_tile_facebook;
                case TWITTER:
                    return isRtlLocale ? R.drawable.ic_tile_twitter_rtl : R.drawable.ic_tile_twitter;
                case INSTAGRAM:
                    return isRtlLocale ? R.drawable.ic_tile_instagram_rtl : R.drawable.ic_tile_instagram;
                case VIDEO:
                    return isRtlLocale ? R.drawable.ic_tile_video_rtl : R.drawable.ic_tile_video;
                case PAGE_LINK:
                    return isRtlLocale ? R.drawable.link_rtl : R.drawable.link;
                case PODCAST:
                    return isRtlLocale ? R.drawable.ic_tile_podcast_rtl : R.drawable.ic_tile_podcast;
                default:
                    String url = tile.getClickUrl();
                    if (!TextUtils.isEmpty(url)) {
                        // The scheme check ignores case: "WhatsApp:send" matches "whatsapp:". Any
                        // other or empty click URL gets the article icon.
                        if (url.toLowerCase().startsWith("market:")) {
                            return isRtlLocale ? R.drawable.ic_tile_playmarket_rtl : R.drawable.ic_tile_playmarket;
                        } else if (url.toLowerCase().startsWith("whatsapp:")) {
                            return isRtlLocale ? R.drawable.ic_tile_whatsap_rtl : R.drawable.ic_tile_whatsap;
                        }
                    }
                    return isRtlLocale ? R.drawable.ic_tile_article_rtl : R.drawable.ic_tile_article;
            }
        }
    }
}
