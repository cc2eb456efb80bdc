package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.ServiceConnection;
import android.text.Spanned;

/**
 * The subscription model as the presenter drives it: billing checks and purchases for one SKU,
 * the stored token, the upsell dialog's schedule and texts. Events go back to its
 * SubscriptionModelListener.
 */
public interface SubscriptionModelEvent {

    /** What the SKU unlocks: the station's subscription page, or a premium podcast collection. */
    enum SubscriptionType { SUBSCRIPTION, PREMIUM_PODCAST }

    void setListener(SubscriptionModelListener listener);

    /** Puts the upsell dialog off for the default number of days. */
    void reScheduleDialog();

    void reScheduleDialog(int days);

    void restoreSubscription();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void subscribePressed(String packageId);

    void checkForBoughtSubscription(boolean requestHistory);

    void checkForSubscription();

    void makeBillingRequest(String packageId);

    void checkSubscription();

    Spanned fetchSubscriptionDescription();

    boolean isSubscriptionAvailable();

    void restoreSubscriptionData();

    /** purchase is a billing Purchase or PurchaseHistoryRecord. */
    void sendTokenRequest(Object purchase);

    boolean isVendingAppInstalled();

    boolean isSubscriptionExists();

    boolean canShowSubscriptionDialog();

    String getDialogTitle();

    String getMessage();

    String getPositiveButtonTitle();

    String getNegativeButtonTitle();

    ServiceConnection getConnectionService();

    String getBillingPackage();

    String getBillingAction();

    boolean isItEarlyToShow();

    boolean isSubscribed();

    void setUserSubscribed(boolean subscribed);

    String translateString(String source);

    void logInPressed();

    void setSKU(String sku);
}
