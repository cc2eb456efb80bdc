package com.sollavo.core.ui.ads;

import android.content.Context;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;

import java.util.concurrent.TimeUnit;

/**
 * The ad state of the app: the pacing of prerolls, and dropping the ads of a subscriber.
 */
public class AdsManager {

    /** At most one preroll in this time. */
    private static final long AD_TIME_INTERVAL = TimeUnit.MINUTES.toMillis(15);

    private static AdsManager instance;

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /** Milliseconds between two prerolls. */
    public static long getAdTimeInterval() {
        return AD_TIME_INTERVAL;
    }

    /** Drops the banner of the client features, as for a subscriber. */
    public void clear() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        AdsModel ads = features != null ? features.getFeatureAds() : null;
        if (ads != null) {
            ads.clearAd();
        }
    }
}
