/*
 * STAND-IN for the Facebook Audience Network SDK (com.facebook.android:audience-network-sdk),
 * which no registry here serves. It has only the members the app calls, in the SDK 6.x forms; an
 * ad never fills: every load reports AdError.NO_FILL to its listener.
 */
package com.facebook.ads;

/** The size of a banner. */
public enum AdSize {
    BANNER_HEIGHT_50
}
