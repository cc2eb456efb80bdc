/*
 * Loads, shows and releases one native ad at a time inside this frame. fetchAd checks its gate
 * flags and picks the network. The SDK callback then reaches showGoogleAd or showFacebookAd, which
 * release any earlier ad, lay the new one out from the view_native_ad layout and call onAdLoaded.
 * Errors from either SDK, or a RuntimeException thrown while starting a request, go to onAdFailed.
 * The loading flag both blocks overlapping requests and lets a late AdMob result be thrown away
 * after destroy, and pendingFacebookAd does the same for Facebook callbacks. Callers attach the
 * model, the listener and the permission before calling fetchAd.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.utils.Logger;

import java.util.Arrays;

/**
 * A native ad of the network the ads model names: AdMob ("adMob") or Facebook (any other),
 * with the model's ad unit. It loads one when asked and allowed, lays it out (media, headline,
 * text, call to action) and tells its listener.
 */
public class NativeAdView extends FrameLayout {

    /**
     * The model's network name is compared with this value; any other value, null included,
     * selects Facebook.
     */
    private static final String ADMOB_NETWORK = "adMob";

    /** Hears that an ad has loaded. */
    public interface AdFetcherListener {
        void onAdFetched();
    }

    private AdsModel adsModel;
    private AdFetcherListener fetcherListener;
    /**
     * Set by the owner; while false, fetchAd does nothing, but a request already under way still
     * completes.
     */
    private boolean allowAdRequest;
    /**
     * True from a started request until it loads, fails or destroy runs.
     */
    private boolean loading;
    private boolean adFailed;
    /**
     * At most one of these two is set at a time, because both show paths call releaseAd before
     * storing their ad.
     */
    private UnifiedNativeAd googleAd;
    private com.facebook.ads.NativeAd facebookAd;
    /**
     * The Facebook ad whose load is in flight; callbacks from any other ad object are ignored.
     */
    private com.facebook.ads.NativeAd pendingFacebookAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachAdsModel(AdsModel adsModel) {
        this.adsModel = adsModel;
    }

    public void setAdFetcherListener(AdFetcherListener listener) {
        fetcherListener = listener;
    }

    public void setAllowAdRequest(boolean allow) {
        allowAdRequest = allow;
    }

    /** True while an ad is loaded and laid out. */
    public boolean isAdAvailable() {
        return googleAd != null || facebookAd != null;
    }

    /** True when the last load failed. */
    public boolean isAdFailed() {
        return adFailed;
    }

    /** Loads a new ad, if requests are allowed, the model has an ad unit and none is loading. */
    public void fetchAd() {
        // A null model is treated like an empty ad unit, so fetchAd returns without a request.
        String adUnit = adsModel != null ? adsModel.getBannerAd() : null;
        if (!allowAdRequest || loading || TextUtils.isEmpty(adUnit)) {
            return;
        }
        loading = true;
        // Clears the earlier failure so isAdFailed reports only this attempt.
        adFailed = false;
        try {
            if (ADMOB_NETWORK.equals(adsModel.getAdNetwork())) {
                loadGoogleAd(adUnit);
            } else {
                loadFacebookAd(adUnit);
            }
        } catch (RuntimeException e) {
            // Recorded as a failure, which also clears loading so a later fetchAd can try again.
            onAdFailed(e.toString());
        }
    }

    /** Drops the loaded ad and stops any load. */
    public void destroy() {
        // Clearing loading first means an AdMob ad that arrives afterwards is destroyed in
        // showGoogleAd instead of shown.
        loading = false;
        if (pendingFacebookAd != null) {
            pendingFacebookAd.destroy();
            // With the pending reference gone, that ad's callbacks no longer match and are
            // dropped.
            pendingFacebookAd = null;
        }
        releaseAd();
    }

    private void loadGoogleAd(String adUnit) {
        // The loaded ad goes to showGoogleAd; load errors reach onAdFailed through the AdListener.
        AdLoader loader = new AdLoader.Builder(getContext(), adUnit)
                .forUnifiedNativeAd(this::showGoogleAd)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        onAdFailed("AdMob error " + errorCode);
                    }
                })
                .build();
        loader.loadAd(new AdRequest.Builder().build());
    }

    private void showGoogleAd(UnifiedNativeAd ad) {
        // A result that arrives after destroy is released at once and never shown.
        if (!loading) {
            ad.destroy();
            return;
        }
        // Drops the views and SDK object of any earlier ad before this one takes its place.
        releaseAd();
        googleAd = ad;
        // The layout is wrapped in a UnifiedNativeAdView, the container the SDK needs around the
        // asset views it is given below.
        UnifiedNativeAdView adView = new UnifiedNativeAdView(getContext());
        View content = LayoutInflater.from(getContext()).inflate(R.layout.view_native_ad, adView, false);
        adView.addView(content);
        MediaView media = new MediaView(getContext());
        ((ViewGroup) content.findViewById(R.id.native_ad_media)).addView(media);
        adView.setMediaView(media);
        adView.setHeadlineView(setText(content, R.id.native_ad_headline, ad.getHeadline()));
        adView.setBodyView(setText(content, R.id.native_ad_body, ad.getBody()));
        adView.setCallToActionView(setText(content, R.id.native_ad_call_to_action, ad.getCallToAction()));
        // setNativeAd comes after the media, headline, body and call-to-action views are set, so
        // the SDK links these views to this ad.
        adView.setNativeAd(ad);
        addView(adView);
        onAdLoaded();
    }

    private void loadFacebookAd(String placementId) {
        com.facebook.ads.NativeAd ad = new com.facebook.ads.NativeAd(getContext(), placementId);
        // Stored before loadAd, so the identity checks in the listener can recognise this ad's
        // callbacks.
        pendingFacebookAd = ad;
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad failed, AdError error) {
                // After destroy this ad is no longer pending, and its callbacks are dropped.
                if (failed == pendingFacebookAd) {
                    pendingFacebookAd = null;
                    ad.destroy();
                    onAdFailed("Facebook error " + error.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad loaded) {
                if (loaded == pendingFacebookAd) {
                    pendingFacebookAd = null;
                    showFacebookAd(ad);
                }
            }

            @Override
            public void onMediaDownloaded(Ad media) {
            }

            @Override
            public void onAdClicked(Ad clicked) {
            }

            @Override
            public void onLoggingImpression(Ad shown) {
            }
        }).build());
    }

    private void showFacebookAd(com.facebook.ads.NativeAd ad) {
        releaseAd();
        facebookAd = ad;
        // Inflated against this frame to get its layout parameters, but attached only after its
        // texts are filled.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.view_native_ad, this, false);
        com.facebook.ads.MediaView media = new com.facebook.ads.MediaView(getContext());
        ((ViewGroup) content.findViewById(R.id.native_ad_media)).addView(media);
        View headline = setText(content, R.id.native_ad_headline, ad.getAdvertiserName());
        setText(content, R.id.native_ad_body, ad.getAdBodyText());
        View callToAction = setText(content, R.id.native_ad_call_to_action, ad.getAdCallToAction());
        addView(content);
        // Registers the content with the media view, headline and call to action as the ad's
        // clickable views.
        ad.registerViewForInteraction(content, media, Arrays.asList(headline, callToAction));
        onAdLoaded();
    }

    /**
     * Fills one text view of the ad layout and hides it when the text is null or empty. It returns
     * the view so the caller can hand it to the SDK.
     */
    private static View setText(View content, int id, String text) {
        TextView view = content.findViewById(id);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        return view;
    }

    private void onAdLoaded() {
        // Both flags are reset before the listener runs, so the listener sees the new state and
        // may call fetchAd again.
        loading = false;
        adFailed = false;
        if (fetcherListener != null) {
            fetcherListener.onAdFetched();
        }
    }

    private void onAdFailed(String reason) {
        // The listener is not told about failures; callers learn of them only through isAdFailed.
        Logger.logE("NativeAdView: no ad: " + reason);
        loading = false;
        adFailed = true;
    }

    private void releaseAd() {
        // Removes the laid-out views, then destroys whichever SDK ad is held and clears its
        // reference, so isAdAvailable turns false.
        removeAllViews();
        if (googleAd != null) {
            googleAd.destroy();
            googleAd = null;
        }
        if (facebookAd != null) {
            facebookAd.destroy();
            facebookAd = null;
        }
    }
}
