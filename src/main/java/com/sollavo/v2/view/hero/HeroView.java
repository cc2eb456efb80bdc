/*
 * Shows a hero block made of an image, title, subtitle and like control, filled from a post, show
 * or song. The model setters write the text and then call setImage, which builds an image request
 * and a drawee controller around a shared listener. When the final image is set, the listener
 * fetches the decoded bitmap into relatedBitmap and can paint a blurred copy as the image's
 * background. dataFromAttributeSet sets the flags that layoutID reads to pick a layout, and
 * findViews binds the child views that every setter uses. setImage and the failure callback share
 * mImageUrl and failCount, so a failed URL can be loaded again.
 */
package com.sollavo.v2.view.hero;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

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
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.RatioImageView;
import com.bralevio.v2.rc.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HeroView extends RootHeroView {
    public static final String HERO_VIEW_TAG = "HeroViewTag";

    /**
     * Bitmap of the most recent final image, written by the listener and used as the blur source;
     * it keeps the previous bitmap when no single bitmap is available.
     */
    Bitmap relatedBitmap;

    private boolean useMeasuredDimension = false;

    /**
     * Starts true, but dataFromAttributeSet recomputes it; it chooses the layout and the layout
     * params type, and with blur on it switches the image to fit-center.
     */
    private boolean useOldHero = true;

    private RatioImageView mIvImage;

    private ViewGroup likeBarContainer;
    private TextView mTvTitle, mTvSubtitle;
    private LikeView mLikeView;
    /**
     * URL last passed to setImage; it lets repeated calls skip reloading, and the failure callback
     * clears it so the same URL can be requested again.
     */
    private String mImageUrl;
    /**
     * Stays 0 until setImageRatio is called; setImage applies it only when positive, and then it
     * overrides any ratio set just before, such as a post's.
     */
    private float imageRatio;

    private boolean mBlurBackground;
    private ImageUtils mImageUtils;

    /**
     * Request built by the latest setImage call, or null for a null URL; onFinalImageSet fetches
     * it again to reach the decoded bitmap.
     */
    private ImageRequest request;

    private boolean isSongHero = false;

    /**
     * Counts failures since the last reset. Five failures in a row each clear mImageUrl and raise
     * it from 0 to 5; the sixth resets it to 0 and leaves the URL set, so setImage then skips that
     * URL until a different one arrives.
     */
    private int failCount;
	
    boolean isFullPlayer;

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getIsSongHero(){
        return isSongHero;
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    /**
     * Runs 200 ms later on a Handler for the calling thread's looper, so mIvImage must already be
     * bound. The full-player and old-hero layouts get FrameLayout params; the other layout gets
     * plain ViewGroup params. Both ask for match-parent.
     */
    public void configureHeroImage(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp;

                if (isFullPlayer || useOldHero) {
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                // On API 17 and below, the height is fixed to this view's height at the moment the
                // delayed task runs, instead of match-parent.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.height = getHeight();
                }
                mIvImage.setLayoutParams(lp);
                mIvImage.useMeasuredDimension(true);

                mIvImage.invalidate();
            }
        }, 200);
    }

    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");

            // Clearing the URL lets the next setImage with the same URL build a new request
            // instead of returning early.
            if (failCount < 5) {
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }

            // After any failure the image falls back to center crop, whatever scale setImage
            // chose.
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                // Fetches the same request again to reach the decoded bitmap. If no result is
                // ready yet, or the image is animated and has no single bitmap, relatedBitmap
                // keeps the previous image's bitmap. The data source and the result's reference
                // are closed here; the shown image keeps its own.
                DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());

                try {
                    CloseableReference<CloseableImage> images = dataSource.getResult();
                    if (images != null) {
                        try {
                            if (images.get() instanceof CloseableBitmap) {
                                CloseableBitmap closeableBitmap = (CloseableBitmap) images.get();

                                relatedBitmap = closeableBitmap.getUnderlyingBitmap();
                            }
                        } finally {
                            CloseableReference.closeSafely(images);
                        }
                    }
                } finally {
                    dataSource.close();
                }

                // The blur works on a copy, so the bitmap from the pipeline is never passed to the
                // blur helper. The result is applied only if it is non-null and not recycled.
                if (mBlurBackground) {
                    try {
                        Bitmap btm = relatedBitmap;
                        if (btm != null) {
                            Bitmap bmpBlurred = btm.copy(btm.getConfig(), false);
                            if (bmpBlurred != null) {
                                bmpBlurred = mImageUtils.getBlurredBackground(bmpBlurred, 160, 90);
                                if (bmpBlurred != null && !bmpBlurred.isRecycled()) {
                                    ImageUtils.setBackground(mIvImage, bmpBlurred);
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

    public void hideLikeView() {
        // INVISIBLE keeps the bar's space in the layout, unlike the GONE used by
        // setLikeViewVisibility.
        likeBarContainer.setVisibility(INVISIBLE);
    }

    public void showLikeView() {
        likeBarContainer.setVisibility(VISIBLE);
    }

    public void needToUseMeasuredDimension(boolean need){
        useMeasuredDimension = need;
    }

    public void setPost(PostModel post, LikeView.LikeViewState likeViewState) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // The cast makes this float division: 16/9 gives about 1.78, whereas integer division
        // would give 1.
        mIvImage.setImageRatio((float) post.getImageRatio((float) 16 / 9));
        setImage(post.getImageUrl());
        // The hero is not marked as a song hero, even though the like control is bound to the
        // post's song.
        isSongHero = false;
        mLikeView.setSong(post.getSong(), likeViewState);
    }

    public void setShowInfoVisibility(boolean isVisible) {
        int vis = isVisible ? VISIBLE : INVISIBLE;
        mTvTitle.setVisibility(vis);
        mTvSubtitle.setVisibility(vis);
    }

    public void setLikeViewVisibility(boolean isVisible) {
        Logger.logD("HeroView: set like/dislike visibility to " + (isVisible ? "VISIBLE" : "GONE"));
        mLikeView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void findViews(Context context) {
        mTvTitle = findViewById(R.id.hero_title);
        mTvSubtitle = findViewById(R.id.hero_subtitle);
        mLikeView = findViewById(R.id.hero_like_view);
        mIvImage = findViewById(R.id.hero_img);
        // ImageUtils.addImg receives the freshly bound image view before mImageUtils is created.
        ImageUtils.addImg(mIvImage);
        likeBarContainer = findViewById(R.id.newHeroLikeBarContainer);

        mImageUtils = new ImageUtils(context);
        // Gives the whole hero the transition name "hero" for shared-element transitions.
        ViewCompat.setTransitionName(this, "hero");
    }

    @Override
    public int layoutID() {
        // Depends on isFullPlayer and useOldHero, so it returns the intended layout only after
        // dataFromAttributeSet has set them; each non-full layout has a right-to-left version.
        if(isFullPlayer){
            return R.layout.view_hero_full_player;
        } else {
            return useOldHero ? LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl_old : R.layout.view_hero_old :
                    LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl : R.layout.view_hero;
        }
    }

    public void setModel(Model model, LikeView.LikeViewState likeViewState) {
        // These are two separate checks, not else-if; a model that is neither type changes
        // nothing.
        if (model instanceof ShowModel) {
            setShow((ShowModel) model, likeViewState);
        }
        if (model instanceof SongModel) {
            setSong((SongModel) model, likeViewState);
        }
    }

    public void setShow(ShowModel show, LikeView.LikeViewState likeViewState) {
        setTitle(show.getName());
        setSubtitle(show.getSummary());

        // When there is no connection, a stored bitmap keyed by the show's stream URL is shown
        // instead. This path skips setImage, so mImageUrl and request keep their old values.
        if (ConnectionListener.getInstance().checkConnection()) {
            setImage(show.getImageUrl());
        } else {
            setBmpImage(show.getStreamUrl());
        }

        isSongHero = false;
        mLikeView.setShow(show, likeViewState);
    }
	
    /**
     * Passes resourceId to setImage as if it were a URL, and does not update the like control.
     */
    public void setShow(ShowModel show, String resourceId) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(resourceId);

        isSongHero = false;
    }

    public void setSong(SongModel song, LikeView.LikeViewState likeViewState) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());

        isSongHero = true;
        mLikeView.setSong(song, likeViewState);
    }

    private void setBmpImage(String key) {
        try {
            // Any exception while reading the stored bitmap is only printed, and the image stays
            // as it was.
            mIvImage.setImageBitmap(PreferenceSettings.getInstance().readShowBitmap(key, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        // An empty or null subtitle hides the view but keeps its space and its previous text.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(INVISIBLE);
        }
    }

    public void setBlurBackground(boolean blur) {
        mBlurBackground = blur;
    }

    public void setImageRatio(float ratio) {
        imageRatio = ratio;
    }

    public void setImage(String url) {
        // A non-empty URL equal to the current one is not reloaded. Null or empty URLs always go
        // through; a null one gives no request, so the station logo shows.
        if (!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(url)) {
            return;
        }

        // Center crop is the default; only the old hero with blur uses fit-center, so the blurred
        // background shows around the image.
        ScalingUtils.ScaleType imageScale = ScalingUtils.ScaleType.CENTER_CROP;
        if(mBlurBackground && useOldHero) {
            imageScale = ScalingUtils.ScaleType.FIT_CENTER;
        }

        if (imageRatio > 0) {
            mIvImage.setImageRatio(imageRatio);
        }

        mImageUrl = url;

        // Progressive rendering shows partial images while loading, and local thumbnail previews
        // are allowed for local sources.
        request = url == null ? null : ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener)
                .setOldController(mIvImage.getController())
                .build();

        // A resource id of 0 means the station has no logo (or the stations aren't known yet),
        // so the bundled default is used for both placeholder and failure images.
        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        int logoRes = stationInfo != null ? stationInfo.getStationLogoResourceId() : 0;
        if(logoRes == 0){
            logoRes = R.drawable.logo_station;
        }

        // Placeholder and failure both show the logo, centered inside, so a missing or failed
        // image looks the same as one still loading.
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(imageScale).setFailureImage(logoRes, ScalingUtils.ScaleType.CENTER_INSIDE)
                .setPlaceholderImage(logoRes, ScalingUtils.ScaleType.CENTER_INSIDE);

        GenericDraweeHierarchy hierarchy = builder
                .build();
        mIvImage.setHierarchy(hierarchy);
        mIvImage.setController(controller);
    }

    @Override
    public void dataFromAttributeSet(@NotNull Context context, @Nullable AttributeSet attrs) {
        // The TypedArray is recycled in finally, so it is released even if reading the attribute
        // throws.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HeroView, 0, 0);
        try {
            isFullPlayer = array.getBoolean(R.styleable.HeroView_isFullPlayer, false);
        } 
        finally {
                array.recycle();
        }

        // Recomputed on every call: the new hero is used only when the applet id matches the
        // listed value and the current station is one of the two listed ids. Every other
        // combination uses the old hero.
        useOldHero = false;

        // Resets the failure counter so each new view starts from zero.
        failCount = 0;

        if(AppConfigDataStore.getInstance().getAppletID().equals("GALATZ")){
            if(!SollavoDataStore.getInstance().getCurrentStationId().equals("16035")
                    && !SollavoDataStore.getInstance().getCurrentStationId().equals("49428")){

                useOldHero = true;
            }
        } else {
            useOldHero = true;
        }
    }
}
