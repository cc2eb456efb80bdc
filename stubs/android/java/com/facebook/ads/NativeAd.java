/*
 * STAND-IN for the Facebook Audience Network SDK (com.facebook.android:audience-network-sdk),
 * which no registry here serves. It has only the members the app calls, in the SDK 6.x forms; an
 * ad never fills: every load reports AdError.NO_FILL to its listener.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/** A native ad with media. */
public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    /** Makes the views the app laid the ad out in count its impressions and clicks. */
    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
    }
}
