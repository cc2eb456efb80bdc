/*
 * Shows a header card for the current show, song or post (title, optional subtitle, like bar and a
 * Fresco-loaded image) and can alternate that card with a native ad. The constructor reads the
 * isFullPlayer attribute and the current applet and station to choose a layout, then initView
 * binds the child views and hooks the ad fetcher. The model setters fill the texts and call
 * setImage. The image's controller listener keeps the decoded bitmap and, when blur is on, paints
 * a blurred copy behind the image. Ad alternation begins only after the ad fetcher reports, and
 * while isAdAvailable is true the lifecycle callbacks start, pause and clear the switcher's timer.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

public class HeroViewV2 extends FrameLayout implements LifecycleObserver {
    public static final String HERO_VIEW_TAG = "HeroViewTag";
    private NativeAdView heroAd;
    private View heroContainer;
    /**
     * Null until an ad fetcher callback finds an ad, and each such callback builds a new one in
     * its place; every lifecycle method and setAdAvailable check for null before using it.
     */
    HeroAdSwitcher switcher;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private View titleBackground;
    private LikeView mLikeView;
    private RatioImageView mIvImage;
    private ViewGroup likeBarContainer;

    private boolean useMeasuredDimension = false;
    private boolean mBlurBackground;
    /**
     * Stays 0 until setImageRatio is called; setImage applies it only when above 0, so otherwise
     * the image keeps whatever ratio it already has.
     */
    private float imageRatio;

    private String mImageUrl;
    private ImageRequest request;
    private ImageUtils mImageUtils;
    /**
     * Last whole bitmap taken from a decoded hero image, used as the source for the blurred
     * background; it is not cleared when a new URL is set.
     */
    Bitmap relatedBitmap;
    /**
     * Selects the old layouts and, with blur on, FIT_CENTER scaling in setImage; the constructor
     * decides its value before initView reads it.
     */
    private boolean useOldHero = true;
    private boolean isSongHero = false;
    /**
     * Read from the isFullPlayer XML attribute; when true the full-player layout is used whatever
     * useOldHero and the locale are.
     */
    boolean isFullPlayer;
    /**
     * Gate for ad work: when false the lifecycle callbacks do nothing, setTopMargin is skipped,
     * and setAllowAdRequest always passes false to the ad view.
     */
    boolean isAdAvailable;
    /**
     * Counts image load failures in a cycle: failures one to five each add one, and the sixth
     * resets it to 0.
     */
    private int failCount;

    public HeroViewV2(Context context) {
        this(context, null);
    }

    public HeroViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is recycled in the finally block, so it is released even if reading the
        // attribute throws.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.HeroView, 0, 0);
        try {
            isFullPlayer = array.getBoolean(R.styleable.HeroView_isFullPlayer, false);
        } finally {
            array.recycle();
        }
        // Defaults before the layout choice: new hero, ads allowed, no failures; the applet and
        // station check below may set useOldHero back to true.
        useOldHero = false;
        isAdAvailable = true;
        failCount = 0;
        // Only the GALATZ applet on its two stations uses the new hero layout
        if (AppConfigDataStore.getInstance().getAppletID().equals("GALATZ")) {
            if (!SollavoDataStore.getInstance().getCurrentStationId().equals("16035") && !SollavoDataStore.getInstance().getCurrentStationId().equals("49428"))
                useOldHero = true;
        } else
            useOldHero = true;
        // Must run after isFullPlayer and useOldHero are set, because the layout choice reads
        // both.
        initView(context);
    }

    /**
     * Inflates one of five layouts: the full-player one in any locale, otherwise the old or new
     * hero in an RTL or LTR form, attached directly to this view.
     */
    private void initView(Context context) {
        int resId;
        if (isFullPlayer) {
            resId = R.layout.view_hero_full_player;
        } else {
            if (useOldHero)
                resId = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl_old : R.layout.view_hero_old;
            else
                resId = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl : R.layout.view_hero;

        }
        LayoutInflater.from(context).inflate(resId, this, true);
        // In the layout editor nothing after inflation runs, so no child views are bound and no ad
        // setup happens.
        if (isInEditMode()) return;
        mTvTitle = findViewById(R.id.hero_title);
        mTvSubtitle = findViewById(R.id.hero_subtitle);
        titleBackground = findViewById(R.id.hero_title_background);
        mLikeView = findViewById(R.id.hero_like_view);
        mIvImage = findViewById(R.id.hero_img);
        ImageUtils.addImg(mIvImage);
        likeBarContainer = findViewById(R.id.newHeroLikeBarContainer);
        mImageUtils = new ImageUtils(context);
        heroAd = findViewById(R.id.heroAd);

        // Ad settings are attached only when client features and their ad model both exist;
        // otherwise the ad view gets no model from here.
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null) {
            AdsModel featureAds = model.getFeatureAds();
            if (featureAds != null) {
                heroAd.attachAdsModel(featureAds);
            }
        }
        heroContainer = findViewById(R.id.heroContainer);
        // The transition name lets activity shared-element transitions match this view under the
        // name "hero".
        ViewCompat.setTransitionName(this, "hero");
        setupAdSwitcher();
    }

    /**
     * Offline path used by setShow: shows a bitmap stored under the show's stream URL; any
     * exception while reading or setting it is printed and the image is left as it was.
     */
    private void setBmpImage(String showUrl) {
        try {
            Bitmap bm = PreferenceSettings.getInstance().readShowBitmap(showUrl, false);
            mIvImage.setImageBitmap(bm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each time the ad fetcher reports, waits 5000 ms and, if ads are still allowed and the ad
     * view has an ad, builds a new HeroAdSwitcher whose switch callbacks are posted to the main
     * thread.
     */
    private void setupAdSwitcher() {
        heroAd.setAdFetcherListener(() -> {
            new Handler().postDelayed(() -> {
                if (isAdAvailable && heroAd.isAdAvailable()) {
                    switcher = new HeroAdSwitcher(getContext(), type -> new Handler(Looper.getMainLooper()).post(() -> {
                        // On AD the ad is hidden, a new ad is fetched and the hero card is shown;
                        // on HEROVIEW the ad is shown over the card, or the timer is cleared if
                        // the ad failed.
                        switch (type) {
                            case AD:
                                Logger.logD("HeroViewV2: switch to display a HeroView");
                                if (heroAd != null) {
                                    heroAd.setVisibility(GONE);
                                    heroAd.fetchAd();
                                }
                                heroContainer.setVisibility(VISIBLE);
                                break;

                            case HEROVIEW:
                                Logger.logD("HeroViewV2: switch to display an ad");
                                if (heroAd != null && !heroAd.isAdFailed()) {
                                    heroAd.setVisibility(VISIBLE);
                                    // INVISIBLE rather than GONE keeps the card's space in the
                                    // layout while the ad covers it.
                                    heroContainer.setVisibility(INVISIBLE);
                                } else {
                                    Logger.logE("HeroViewV2: Ad failed to load. Stop timer. It will be rescheduled when ad loaded.");
                                    switcher.clearTimer();
                                }
                                break;
                        }
                    }));
                }
            }, 5000);
        });
    }

    /**
     * Runs on ON_DESTROY only when this view is registered as an observer of a lifecycle; it
     * blocks further ad requests and clears the timer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void clearSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(false);
            switcher.clearTimer();
        }
    }

    /**
     * After a 200 ms delay, makes the image fill this view and size itself from its measured
     * dimensions; on API 17 and lower the height is set to this view's current height instead of
     * MATCH_PARENT.
     */
    public void configureHeroImage() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.height = HeroViewV2.this.getHeight();
                }
                mIvImage.setLayoutParams(params);
                mIvImage.useMeasuredDimension(true);
                mIvImage.invalidate();
            }
        }, 200);
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public boolean getIsSongHero() {
        return isSongHero;
    }

    public void hideLikeView() {
        likeBarContainer.setVisibility(INVISIBLE);
    }

    public void needToUseMeasuredDimension(boolean use) {
        useMeasuredDimension = use;
    }

    /**
     * Only a CardView container has a radius to remove; with any other container this does
     * nothing.
     */
    public void removeCornerRadius() {
        if (heroContainer instanceof CardView) {
            ((CardView) heroContainer).setRadius(0);
        }
    }

    /**
     * Turning ads off stops the current switcher and blocks requests; turning them on only sets
     * the flag and restarts nothing by itself.
     */
    public void setAdAvailable(boolean adAvailable) {
        isAdAvailable = adAvailable;
        if (!adAvailable && switcher != null) {
            switcher.clearTimer();
            heroAd.setAllowAdRequest(false);
        }
    }

    /**
     * Requests are allowed only if ads are also available, but fetchAd is called either way.
     */
    public void setAllowAdRequest(boolean allow) {
        heroAd.setAllowAdRequest(allow && isAdAvailable);
        heroAd.fetchAd();
    }

    public void setBlurBackground(boolean blur) {
        mBlurBackground = blur;
    }

    /**
     * Skips the load when the URL equals the last one set, so repeated model updates don't reload;
     * an empty or null previous URL always loads. Example: setImage("a") twice loads once, but
     * after an onFailure has cleared mImageUrl, setImage("a") loads again.
     */
    public void setImage(String url) {
        if ((!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(url)))
            return;

        // CENTER_CROP by default; only the old layout with blur on uses FIT_CENTER, which leaves
        // space around the image where the blurred background shows.
        ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;
        if (mBlurBackground && useOldHero)
            scaleType = ScalingUtils.ScaleType.FIT_CENTER;

        if (imageRatio > 0)
            mIvImage.setImageRatio(imageRatio);

        mImageUrl = url;
        // Kept in a field because onFinalImageSet fetches this same request again. A null URL
        // gives no request, so the station logo shows.
        request = url == null ? null : ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .build();

        // setOldController lets Fresco reuse the image's current controller, and animated images
        // start playing as soon as they load.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener)
                .setOldController(mIvImage.getController())
                .build();
        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        int placeholderResource = stationInfo != null ? stationInfo.getStationLogoResourceId() : 0;
        // 0 means the station has no logo resource (or the stations aren't known yet), so the
        // default logo is used.
        if (placeholderResource == 0) {
            placeholderResource = R.drawable.logo_station;
        }

        // The station logo, or the default logo, serves as both placeholder and failure image,
        // centered and scaled down only if it is larger than the view.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(scaleType)
                .setFailureImage(placeholderResource, ScalingUtils.ScaleType.CENTER_INSIDE)
                .setPlaceholderImage(placeholderResource, ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();
        mIvImage.setHierarchy(hierarchy);
        mIvImage.setController(controller);
    }

    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");
            if (failCount < 5) {
                // Clearing mImageUrl lets the next setImage with the same URL retry the load
                // instead of being skipped.
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFinalImageSet(
                String id,
                ImageInfo imageInfo,
                Animatable anim) {
            // The result is null until the decode is available, and an animated image has no
            // single bitmap. In those cases relatedBitmap keeps the last bitmap it held. The data
            // source and the result's reference are closed here; the shown image keeps its own.
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());
            try {
                CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                if (imageReference != null) {
                    try {
                        if (imageReference.get() instanceof CloseableBitmap) {
                            relatedBitmap = ((CloseableBitmap) imageReference.get()).getUnderlyingBitmap();
                        }
                    } finally {
                        CloseableReference.closeSafely(imageReference);
                    }
                }
            } finally {
                dataSource.close();
            }
            // The blur works on a copy of the bitmap, and the background is set only when the blur
            // result exists and has not been recycled.
            if (mBlurBackground) {
                try {
                    if (relatedBitmap != null) {
                        Bitmap copy = relatedBitmap.copy(relatedBitmap.getConfig(), false);
                        if (copy != null) {
                            Bitmap blurred = mImageUtils.getBlurredBackground(copy, 160, 90);
                            if (blurred != null && !blurred.isRecycled()) {
                                ImageUtils.setBackground(mIvImage, blurred);
                            }
                        }
                    }
                } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();

                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimension(true);
                    mIvImage.invalidate();
                }
            }
        }
    };

    /**
     * Takes effect at the next setImage that actually loads; calling it alone does not resize the
     * image.
     */
    public void setImageRatio(float ratio) {
        imageRatio = ratio;
    }

    public void setLikeViewVisibility(boolean isVisible) {
        Logger.logD("HeroView: set like/dislike visibility to " + (isVisible ? "VISIBLE" : "GONE"));
        mLikeView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Any model that is neither a ShowModel nor a SongModel is ignored.
     */
    public void setModel(Model model, LikeView.LikeViewState state) {
        if (model instanceof ShowModel) {
            setShow((ShowModel) model, state);
        }
        if (model instanceof SongModel) {
            setSong((SongModel) model, state);
        }
    }

    public void setPost(PostModel post, LikeView.LikeViewState state) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // 16/9 (about 1.78) is the fallback ratio passed to the post; setImage then replaces this
        // ratio with imageRatio when that field is above 0.
        mIvImage.setImageRatio((float) post.getImageRatio(16.0f / 9.0f));
        setImage(post.getImageUrl());
        isSongHero = false;
        mLikeView.setSong(post.getSong(), state);
    }

    /**
     * Online, loads the show's image URL; offline, shows the bitmap stored for the stream URL,
     * which leaves mImageUrl unchanged.
     */
    public void setShow(ShowModel show, LikeView.LikeViewState state) {
        setTitle(show.getName());
        setSubtitle(show.getSummary());
        if (ConnectionListener.getInstance().checkConnection())
            setImage(show.getImageUrl());
        else
            setBmpImage(show.getStreamUrl());
        isSongHero = false;
        mLikeView.setShow(show, state);
    }
    /**
     * Uses the description instead of the summary and a caller-chosen image, and leaves the like
     * view untouched.
     */
    public void setShow(ShowModel show, String image) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(image);
        isSongHero = false;
    }

    public void setShowInfoVisibility(boolean isVisible) {
        int visibility = isVisible ? VISIBLE : INVISIBLE;
        mTvTitle.setVisibility(visibility);
        mTvSubtitle.setVisibility(visibility);
        // findViewById returns null when the inflated layout has no title background, hence the
        // check.
        if (titleBackground != null)
            titleBackground.setVisibility(visibility);
    }

    public void setSong(SongModel song, LikeView.LikeViewState state) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        // Only songs mark the hero as a song hero; setShow and setPost reset the flag to false.
        isSongHero = true;
        mLikeView.setSong(song, state);
    }

    /**
     * A null or empty subtitle hides the view with INVISIBLE, keeping its space and leaving its
     * old text unchanged.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(INVISIBLE);
        }
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    /**
     * The cast requires the ad view's parent to be a RelativeLayout.
     */
    public void setTopMargin(int top) {
        if (isAdAvailable) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) heroAd.getLayoutParams();
            params.topMargin = top;
            heroAd.setLayoutParams(params);
        }
    }

    public void showLikeView() {
        likeBarContainer.setVisibility(VISIBLE);
    }

    /**
     * Resumes ad requests and the switcher's timer on ON_RESUME; until an ad has been found,
     * switcher is null and nothing happens.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void startSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(true);
            switcher.setup(true);
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stopSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd.setAllowAdRequest(false);
            switcher.setup(false);
        }
    }
}
