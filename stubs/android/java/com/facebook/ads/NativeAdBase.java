/*
 * STAND-IN for the Facebook Audience Network SDK (com.facebook.android:audience-network-sdk),
 * which no registry here serves. It has only the members the app calls, in the SDK 6.x forms; an
 * ad never fills: every load reports AdError.NO_FILL to its listener.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A native ad: its texts for the app to lay out, loaded with a listener. */
public abstract class NativeAdBase implements Ad {

    /** Builds what a load needs. */
    public interface NativeAdLoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener);

        NativeLoadAdConfig build();
    }

    /** What a load needs: its listener. */
    public interface NativeLoadAdConfig {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    NativeAdBase(Context context, String placementId) {
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new Config();
    }

    /** Never fills: the listener hears AdError.NO_FILL, later on the main thread. */
    public void loadAd(NativeLoadAdConfig config) {
        NativeAdListener listener = ((Config) config).listener;
        if (listener != null) {
            handler.post(() -> {
                if (!destroyed) {
                    listener.onError(this, AdError.NO_FILL);
                }
            });
        }
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    private static final class Config implements NativeAdLoadConfigBuilder, NativeLoadAdConfig {
        NativeAdListener listener;

        @Override
        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public NativeLoadAdConfig build() {
            return this;
        }
    }
}
