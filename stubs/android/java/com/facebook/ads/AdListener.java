/*
 * STAND-IN for the Facebook Audience Network SDK (com.facebook.android:audience-network-sdk),
 * which no registry here serves. It has only the members the app calls, in the SDK 6.x forms; an
 * ad never fills: every load reports AdError.NO_FILL to its listener.
 */
package com.facebook.ads;

/** Hears what becomes of an ad. */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
