/*
 * Implements the subscription presenter's listener with empty bodies. Every callback is accepted
 * and does nothing, so an instance can be passed wherever a listener is required but no reaction
 * is wanted. It can also be subclassed to override only the events that matter.
 */
package com.sollavo.v2.utils;

import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;

import com.sollavo.v2.presenters.SubscriptionPresenter;

/**
 * Holds no state, so every instance behaves the same way and one instance can be shared.
 */
public class SubsciptionEventImpl implements SubscriptionPresenter.OnSubscriptionEventsListener {
    @Override
    public void billingServiceCreated(IntentSender intentSender) {

    }

    @Override
    public void bindBillingService(Intent serviceIntent, ServiceConnection mServiceConn, int bindServiceBillingCode) {

    }

    @Override
    public void checkSubscription() {

    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {

    }

    @Override
    public void onServiceDied() {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onServiceNotFound() {

    }

    @Override
    public void onSubscribePressed() {

    }

    @Override
    public void onSubscriptionFound(String paymentType) {

    }

    @Override
    public void onSubscriptionNotExists() {

    }

    @Override
    public void onSubscriptionNotFound() {

    }

    @Override
    public void onSubscriptionProblem() {

    }

    @Override
    public void onSubscriptionValid() {

    }

    @Override
    public void onToastShow(String msg) {

    }

    @Override
    public void onTokenIsNotValid() {

    }

    @Override
    public void subscribeLoginCompleted() {

    }

    @Override
    public void unbindBillingService(ServiceConnection mServiceConn) {

    }
}
