package com.sollavo.v2.view.hero;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.view.NativeAdView;

/**
 * Base of the home heroes: it inflates the subclass's layout, which holds the hero
 * (R.id.heroContainer) and a native ad over it (R.id.heroAd), and takes turns between the two
 * through HeroAdSwitcher once an ad has loaded. As a lifecycle observer, the turns stop while the
 * page is paused and end with it.
 */
public abstract class RootHeroView extends FrameLayout implements LifecycleObserver {

    private static final long SWITCH_START_DELAY_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAdView heroAd;
    private View heroContainer;
    private HeroAdSwitcher switcher;
    private boolean isAdAvailable = true;
    private boolean allowAdRequest;

    public RootHeroView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dataFromAttributeSet(context, attrs);
        LayoutInflater.from(context).inflate(layoutID(), this, true);
        heroAd = findViewById(R.id.heroAd);
        heroContainer = findViewById(R.id.heroContainer);
        findViews(context);
        if (!isInEditMode()) {
            setupAd();
        }
    }

    /** Reads the view's attributes; it runs before the layout is chosen. */
    public void dataFromAttributeSet(Context context, @Nullable AttributeSet attrs) {
    }

    public abstract int layoutID();

    /** Finds the subclass's views once its layout is inflated. */
    public abstract void findViews(Context context);

    private void setupAd() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        AdsModel ads = features != null ? features.getFeatureAds() : null;
        if (ads != null) {
            heroAd.attachAdsModel(ads);
        }
        heroAd.setAdFetcherListener(() -> handler.postDelayed(this::startSwitching, SWITCH_START_DELAY_MS));
    }

    private void startSwitching() {
        if (isAdAvailable && switcher == null && heroAd.isAdAvailable()) {
            switcher = new HeroAdSwitcher(getContext(), type -> handler.post(() -> onSwitch(type)));
        }
    }

    private void onSwitch(HeroAdSwitcher.TopContainerType type) {
        switch (type) {
            case AD:
                if (heroAd.isAdAvailable() && !heroAd.isAdFailed()) {
                    heroAd.setVisibility(VISIBLE);
                    heroContainer.setVisibility(INVISIBLE);
                } else {
                    stopSwitching();
                }
                break;
            case HEROVIEW:
                boolean adWasShown = heroAd.getVisibility() == VISIBLE;
                showHero();
                if (adWasShown) {
                    heroAd.fetchAd();
                }
                break;
        }
    }

    private void showHero() {
        heroAd.setVisibility(GONE);
        heroContainer.setVisibility(VISIBLE);
    }

    private void stopSwitching() {
        if (switcher != null) {
            switcher.clearTimer();
            switcher = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /** Whether this hero may show ads at all; without them it only shows the hero. */
    public void setAdAvailable(boolean adAvailable) {
        isAdAvailable = adAvailable;
        if (!adAvailable) {
            stopSwitching();
            heroAd.setAllowAdRequest(false);
            showHero();
        }
    }

    public void removeCornerRadius() {
        if (heroContainer instanceof CardView) {
            ((CardView) heroContainer).setRadius(0);
        }
    }

    /** Whether the page lets the hero request ads now; allowing fetches one. */
    public void setAllowAdRequest(boolean allow) {
        allowAdRequest = allow;
        heroAd.setAllowAdRequest(allow && isAdAvailable);
        if (allow && isAdAvailable) {
            heroAd.fetchAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void startSwitchTimer() {
        if (isAdAvailable && allowAdRequest) {
            heroAd.setAllowAdRequest(true);
            if (switcher != null) {
                switcher.setup(true);
            } else {
                heroAd.fetchAd();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stopSwitchTimer() {
        handler.removeCallbacksAndMessages(null);
        heroAd.setAllowAdRequest(false);
        if (switcher != null) {
            switcher.setup(false);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void clearSwitchTimer() {
        stopSwitching();
        heroAd.setAllowAdRequest(false);
        heroAd.destroy();
    }
}
