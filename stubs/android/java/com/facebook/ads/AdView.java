/*
 * STAND-IN for the Facebook Audience Network SDK (com.facebook.android:audience-network-sdk),
 * which no registry here serves. It has only the members the app calls, in the SDK 6.x forms; an
 * ad never fills: every load reports AdError.NO_FILL to its listener.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner; it never fills, so it stays empty. */
public class AdView extends FrameLayout implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    @Override
    public void destroy() {
        removeAllViews();
    }
}
