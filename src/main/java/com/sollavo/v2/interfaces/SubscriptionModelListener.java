package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.IntentSender;

/**
 * Hears what a SubscriptionModelEvent finds out: billing service state, products and purchases,
 * the token sent to the server and the need to sign in.
 */
public interface SubscriptionModelListener {

    void onServiceNotFound();

    void onServiceDied();

    void onSubscriptionNotFound();

    /** text is the product's description with its price. */
    void onSubscriptionFound(String text);

    void subscribeLoginCompleted();

    void onToastShow(String text);

    void onServiceDisconnected();

    void billingServiceCreated(IntentSender sender);

    void onRegistrationActivityCall(Intent intent);

    void subscriptionStateChanged(boolean validSubscriptionExists, boolean validToken);

    void onActivityStopped();
}
