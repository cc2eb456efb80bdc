/*
 * STAND-IN for the Facebook Audience Network SDK (com.facebook.android:audience-network-sdk),
 * which no registry here serves. It has only the members the app calls, in the SDK 6.x forms; an
 * ad never fills: every load reports AdError.NO_FILL to its listener.
 */
package com.facebook.ads;

/** Why an ad did not load. */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
