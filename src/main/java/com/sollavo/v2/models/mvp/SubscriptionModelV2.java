/*
 * Connects to the Play Billing client for one subscription SKU, finds out whether the user already
 * owns it, and otherwise loads its price so a purchase dialog can be offered. Construction picks
 * the SKU and starts the connection. A successful setup runs a chain of callbacks: query owned
 * purchases, then the purchase history, then owned purchases again, and finally the SKU details.
 * Results reach the UI through the SubscriptionModelListener. Purchase tokens go to preferences
 * and to the server. The checkInProgress flag and the stored token are the state shared along that
 * chain, and setListener must be called before any callback fires.
 */
package com.sollavo.v2.models.mvp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own listener for every billing callback, so a single instance drives the whole query
 * chain and keeps its state in the fields below.
 */
public class SubscriptionModelV2 implements SubscriptionModelEvent, PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener, PurchaseHistoryResponseListener,
        PurchasesResponseListener {

    private static final String TAG = "Subscription";

    private final RegistrationManager regManager;
    private final Activity activity;

    private final SubscriptionType type;

    /**
     * Counts connection attempts, including the first one made by initBillingBuilder, so
     * onBillingServiceDisconnected can cap the number of reconnects.
     */
    private byte serviceConnectionsCount;

    private SubscriptionModelListener listener;
    private String subscriptionId;

    private SkuDetails originalSkuDetails;
    private BillingClient billingClient;

    /**
     * Holds exactly one entry, the current SKU, rebuilt by setSKU and passed as the list for SKU
     * detail queries.
     */
    private ArrayList<String> querySkus;
    private boolean alreadyAskedSubs;
    /**
     * Set by setSKU before the constructor unboxes it; false when the SKU is null or empty, in
     * which case no billing client is built.
     */
    private Boolean skuValid;

    private boolean boughtSubsFound;
    /**
     * Blocks a second purchase query while a chain is running; setUserSubscribed,
     * onSkuDetailsResponse and onPurchaseHistoryResponse clear it.
     */
    private boolean checkInProgress;
    /**
     * When true, finding no owned purchase triggers a purchase-history query instead of ending the
     * check.
     */
    private boolean requestHistory;

    /**
     * Holds the owned Purchase found by onQueryPurchasesResponse; sendTokenRequest also accepts a
     * PurchaseHistoryRecord here.
     */
    private Object foundSubscription = null;
    private final Purchase.PurchasesResult purchasesResult = null;

    public SubscriptionModelV2(Activity activity, RegistrationManager regManager, String sku) {
        this(activity, regManager, sku, SubscriptionType.SUBSCRIPTION);
    }

    public SubscriptionModelV2(Activity activity, RegistrationManager regManager, String sku, SubscriptionType type) {
        this.regManager = regManager;
        this.activity = activity;
        alreadyAskedSubs = false;
        serviceConnectionsCount = 0;
        this.type = type;
        // If no SKU is passed, the source of the first subscription page is used, but only for the
        // SUBSCRIPTION type and only when such a page exists.
        if (sku == null || sku.isEmpty()) {
            Logger.logD("Try to get sku from Subscription page");
            if (isSubscriptionAvailable() && type == SubscriptionType.SUBSCRIPTION) {
                PageModel subscriptionPage = getSubscriptionPage();
                if (subscriptionPage != null) {
                    sku = subscriptionPage.getSource();
                }
            }
        }
        setSKU(sku);
        // Without a valid SKU, billingClient stays null, so later checks report a disconnected
        // service.
        if (skuValid) {
            initBillingBuilder(activity);
        }
    }

    private void initBillingBuilder(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Counts this first attempt so the reconnect limit in onBillingServiceDisconnected
        // includes it.
        serviceConnectionsCount++;
        billingClient.startConnection(this);
    }

    @Override
    public void setListener(SubscriptionModelListener listener) {
        this.listener = listener;
    }

    @Override
    public void reScheduleDialog() {
        reScheduleDialog(3);
    }

    @Override
    public void reScheduleDialog(int daysToShowDialog) {
        // Stores the current time plus the given days as the earliest time to show the dialog; the
        // default is 3 days, so a call made on the 10th yields the 13th at the same time of day.
        Calendar dateForShow = Calendar.getInstance();
        dateForShow.add(Calendar.DATE, daysToShowDialog);
        PreferenceSettings.getInstance().setDialogFiringTime(dateForShow.getTimeInMillis());
    }

    @Override
    public void restoreSubscription() {
        PageFeatureModel pageModel = SollavoDataStore.getInstance().getClientFeatures();
        // In personalized mode an unregistered user is sent to registration first;
        // onActivityResult resumes the flow after login.
        if (pageModel != null && pageModel.isPersonalizedMode() && !regManager.isRegistered()) {
            Logger.logD("SubscriptionPersonalized mode and user not registered. Ask for login page");
            alreadyAskedSubs = true;
            listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
        } else {
            restoreSubscriptionData();
            Logger.logD("Subscription Subscription restored");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 152 with a non-null Intent are handled; the package comes
        // from the Intent itself, or from a string extra when that is empty.
        if (requestCode == 152) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String packageId = data.getPackage();
                    if (TextUtils.isEmpty(packageId)) {
                        packageId = data.getStringExtra("appPaCkaGe");
                    }
                    // A user with no stored subscription and no owned purchase found is sent into
                    // the purchase flow; otherwise the known purchase is sent to the server.
                    if (!isSubscribed() && foundSubscription == null) {
                        Logger.logD("SubscriptionUser logged in, but not subscribed. Call billing request");
                        makeBillingRequest(packageId);
                    } else {
                        restoreSubscriptionData();
                        Logger.logD("SubscriptionUser subscribed and logged in");
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                listener.onToastShow("Authorization is required to not loose your subscription");
            }
        }
    }

    @Override
    public void subscribePressed(String packageId) {
        PageFeatureModel pageModel = SollavoDataStore.getInstance().getClientFeatures();
        if (pageModel != null && pageModel.isPersonalizedMode() && !regManager.isRegistered()) {
            alreadyAskedSubs = true;
            listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
        } else {
            makeBillingRequest(packageId);
            Logger.logD("User registered. subscription can be lost");
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only a successful setup starts the ownership check; setup failures are not reported to
        // the listener here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            checkSubscription();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // With the count starting at 1, reconnects happen at counts 1, 2 and 3 (making them 2, 3
        // and 4), so there are three retries. The fourth disconnect drops the client and notifies
        // the listener.
        if (serviceConnectionsCount > 3) {
            listener.onServiceDisconnected();
            billingClient = null;
        } else {
            serviceConnectionsCount++;
            billingClient.startConnection(this);
        }
    }

    @Override
    public void checkForBoughtSubscription(boolean requestHistory) {
        // Without a subscription page in the client features, a SUBSCRIPTION-type model reports
        // not found and queries nothing.
        if (isSubscriptionAvailable() == false && type == SubscriptionType.SUBSCRIPTION) {
            if (listener != null) {
                listener.onSubscriptionNotFound();
            }
            return;
        }
        if (billingClient == null) {
            listener.onServiceDisconnected();
        } else if (!checkInProgress) {
            checkInProgress = true;
            this.requestHistory = requestHistory;
            billingClient.queryPurchasesAsync(getSkuType(), this);
        }
    }

    @Override
    public void checkForSubscription() {
        // Asks for details of the single SKU in querySkus; the answer arrives in
        // onSkuDetailsResponse. billingClient must be non-null at this point.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(querySkus)
                .setType(getSkuType())
                .build();
        billingClient.querySkuDetailsAsync(params, this);
    }

    @Override
    public void makeBillingRequest(String packageId) {
        AnalyticsHelper.subscribeButtonClick();
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        // Launches the purchase UI only after onSkuDetailsResponse has cached the matching
        // SkuDetails; before that, the call does nothing. The outcome arrives later in
        // onPurchasesUpdated.
        if (originalSkuDetails != null) {
            builder.setSkuDetails(originalSkuDetails);
            BillingResult responseCode = billingClient.launchBillingFlow(activity, builder.build());
            responseCode.getResponseCode();
        }
    }

    void acknowledgePurchase(Purchase purchase) {
        // Only completed, not yet acknowledged purchases are acknowledged; pending ones are left
        // as they are.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

            });
        }
    }

    @Override
    public void checkSubscription() {
        // Starts the full chain with a history lookup; exceptions from the chain's synchronous
        // part are printed rather than passed on.
        try {
            checkForBoughtSubscription(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public Spanned fetchSubscriptionDescription() {
        // From API level N the compact HTML mode flag is used; older levels fall back to the
        // single-argument fromHtml. The getDetailedTerms HTML comes from the client features
        // model.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms(), Html.FROM_HTML_MODE_COMPACT)
                : Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms());
    }

    @Override
    public boolean isSubscriptionAvailable() {
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null && model.getPagesModel() != null) {
            // Returns true on the first page of type SUBSCRIPTION; a missing model or pages model
            // yields false.
            for (PageModel page : model.getPagesModel().getPages()) {
                if (page.getType() == PageModel.Type.SUBSCRIPTION) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void restoreSubscriptionData() {
        // Prefers the purchase found by the last ownership query; otherwise it scans the purchases
        // result for one whose SKU matches the product id.
        if (foundSubscription != null) {
            Logger.logD("SubscriptionSubscription found. Make restoring.");
            sendTokenRequest(foundSubscription);
        } else {
            Logger.logD("SubscriptionSubscription NOT found. Try to get Subscription");
            if (purchasesResult != null && purchasesResult.getPurchasesList() != null) {
                try {
                    Logger.logD("SubscriptionList of all available purchases found. List each");
                    List<Purchase> list = purchasesResult.getPurchasesList();
                    for (Purchase currentPurchase : list) {
                        Logger.logD("SubscriptionPURCHASE: " + currentPurchase.toString());
                        // The break leaves only the SKU loop, so every matching purchase in the
                        // list gets its own token request.
                        for (String s : currentPurchase.getSkus()) {
                            if (s.equals(getProductId())) {
                                Logger.logD("SubscriptionNeeded purchase found/ Send token to server");
                                sendTokenRequest(currentPurchase);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logD("SubscriptionSomething wrong during getting purchases", e);
                }
            } else {
                Logger.logD("SubscriptionPurchaseResult is empty :(");
            }
        }
    }


    @Override
    public void sendTokenRequest(Object input) {
        List<String> skuList = new ArrayList<>();
        String token = null;
        // Only Purchase and PurchaseHistoryRecord inputs supply SKUs and a token; any other input
        // leaves the list empty, so nothing is sent.
        if (input instanceof Purchase) {
            Purchase currentPurchase = (Purchase) input;
            skuList = currentPurchase.getSkus();
            token = currentPurchase.getPurchaseToken();
            Logger.logD("SubscriptionCurrent purchase is Purchase. sku is " + skuList);
        } else if (input instanceof PurchaseHistoryRecord) {
            PurchaseHistoryRecord currentPurchase = (PurchaseHistoryRecord) input;
            skuList = currentPurchase.getSkus();
            token = currentPurchase.getPurchaseToken();
            Logger.logD("SubscriptionCurrent purchase is PurchaseHistoryRecord. sku is " + skuList);
        }
        // The token is saved to preferences before the request is sent, so isSubscribed turns true
        // at once. The listener is told that login completed whether or not a request was made.
        if (!skuList.isEmpty() && !TextUtils.isEmpty(token)) {
            ModelRequest request = new SubscribeTokenRequest(token, regManager.getUserEmail());
            SollavoDataStore.getInstance().getClientFeatures(true);
            PreferenceSettings.getInstance().setSubsToken(token);
            Log.d(TAG, "Success got result for " + skuList + " product id. Token stored successfully");
            request.send();
        }
        listener.subscribeLoginCompleted();
    }

    @Override
    public boolean isVendingAppInstalled() {
        try {
            // Returns the enabled flag of the billing package's application info; any lookup
            // failure, such as the package not being installed, yields false.
            return SollavoApplication.getAppContext().getPackageManager().getApplicationInfo(getBillingPackage(), 0).enabled;
        } catch (Exception e) {
            Logger.logE("Subscription: failed to get app info", e);
            return false;
        }
    }

    @Override
    public boolean isSubscriptionExists() {
        // True once either the SKU details or an owned purchase is known.
        return originalSkuDetails != null || foundSubscription != null;
    }

    @Override
    public boolean canShowSubscriptionDialog() {
        // isItEarlyToShow may schedule the dialog as a side effect, so on the first ever check
        // this returns false.
        return isSubscriptionAvailable() && !isSubscribed() && !boughtSubsFound && !isItEarlyToShow();
    }

    @Override
    public String getDialogTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscription_page_title);
    }

    @Override
    public String getMessage() {
        return LocaleUtils.getInstance().getString(R.string.subscription_description);
    }

    @Override
    public String getPositiveButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.subscribe_button_title);
    }

    @Override
    public String getNegativeButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
    }

    @Override
    public ServiceConnection getConnectionService() {
        return null;
    }

    @Override
    public String getBillingPackage() {
        return "com.android.vending";
    }

    @Override
    public String getBillingAction() {
        return "com.android.vending.billing.InAppBillingService.BIND";
    }

    @Override
    public boolean isItEarlyToShow() {
        // A stored time of 0 means no schedule exists yet: one is set 3 days ahead and showing is
        // deferred.
        if (PreferenceSettings.getInstance().getDialogFiringTime() == 0) {
            reScheduleDialog();
            return true;
        } else {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar dateForShow = Calendar.getInstance();
            dateForShow.setTimeInMillis(PreferenceSettings.getInstance().getDialogFiringTime());
            // The result is true while the current time is still before the stored time; from that
            // moment onward it is false.
            return !(currentCalendar.compareTo(dateForShow) >= 0);
        }
    }

    public boolean isUserSubscribed() {
        // Needs both the stored or server subscription state and an owned purchase found by this
        // instance's own query.
        return isSubscribed() && boughtSubsFound;
    }

    @Override
    public boolean isSubscribed() {
        String token = PreferenceSettings.getInstance().getSubsToken();
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        boolean isMarketUserSubscribed = model != null && model.isSubscribed();
        // Evaluated as (stored token present and not the "not subscribed" marker) or (server model
        // reports subscribed). The marker is the string written by onQueryPurchasesResponse.
        return !TextUtils.isEmpty(token) && !token.startsWith("You are not subscribed yet") || isMarketUserSubscribed;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // For each returned purchase holding our SKU, the token is sent before the purchase is
        // acknowledged; the break leaves only the SKU loop.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Logger.logD("Subscription: onPurchasesUpdated(). Purchase competed.");
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    if (TextUtils.equals(sku, subscriptionId)) {
                        sendTokenRequest(purchase);
                        acknowledgePurchase(purchase);
                        break;
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Logger.logD("Subscription: onPurchasesUpdated(). Purchase canceled by user.");
        } else {
            // Any response other than OK or USER_CANCELED, and an OK with a null list, shows a
            // toast and reports not found.
            listener.onToastShow("Subscription not available for this product");
            Logger.logD("Subscription: onPurchasesUpdated(). Unknown response code.");
            listener.onSubscriptionNotFound();
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        // Reset first so a failed query counts as "not owned" and the chain goes on to history or
        // SKU details.
        boughtSubsFound = false;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                for (String sku : purchase.getSkus()) {
                    // Only a PURCHASED purchase with our SKU counts; pending ones are skipped. The
                    // token of the last such purchase in the list is the one stored.
                    if (TextUtils.equals(sku, getProductId()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        foundSubscription = purchase;
                        String token = purchase.getPurchaseToken();
                        PreferenceSettings.getInstance().setSubsToken(token);
                        boughtSubsFound = true;
                        break;
                    }
                }
            }
        }

        // A hit ends the chain. On a miss the first pass queries history, whose callback runs this
        // query again with requestHistory false. That second miss stores the marker token, reports
        // not subscribed and loads SKU details.
        if (boughtSubsFound) {
            setUserSubscribed(true);
        } else if (requestHistory) {
            billingClient.queryPurchaseHistoryAsync(getSkuType(), this);
        } else {
            PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
            setUserSubscribed(false);
            checkForSubscription();
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        boolean isFound = false;
        String price = "";
        // The localized text is used as a format string and receives the SKU price; the price
        // stays empty when the SKU is not found.
        String fullMessage = LocaleUtils.getInstance().getString(R.string.subscription_description_new);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
            for (SkuDetails skuDetailsCur : skuDetails) {
                if (skuDetailsCur.getSku().equals(getProductId())) {
                    originalSkuDetails = skuDetailsCur;
                    Logger.logD("Subscription: onSkuDetailsResponse() Subscription available");
                    price = skuDetailsCur.getPrice();
                    isFound = true;
                    break;
                }
            }
        }

        checkInProgress = false;
        // When the SKU was found but is already owned, and when the SKU was not found but the user
        // is subscribed, the listener gets no call at all.
        if (isFound && !boughtSubsFound) {
            listener.onSubscriptionFound(String.format(fullMessage, price));
        } else if (!isFound && !isSubscribed() && !boughtSubsFound) {
            listener.onSubscriptionNotFound();
        }
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        // The history records are not read; the callback only clears the guard and runs the
        // owned-purchase query a second time, without history, so the chain ends.
        checkInProgress = false;
        checkForBoughtSubscription(false);
    }

    @Override
    public void setUserSubscribed(boolean isTokenInPrefs) {
        // Ends the running check and passes both the caller's result and the current isSubscribed
        // value to the listener.
        checkInProgress = false;
        listener.subscriptionStateChanged(isTokenInPrefs, isSubscribed());
    }

    private PageModel getSubscriptionPage() {
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        // Same scan as isSubscriptionAvailable, but it returns the page itself so the constructor
        // can read its source.
        if(model != null && model.getPagesModel() != null) {
            for (PageModel page : model.getPagesModel().getPages()) {
                if (page.getType() == PageModel.Type.SUBSCRIPTION) {
                    return page;
                }
            }
        }
        return null;
    }

    @Override
    public String translateString(String source) {
        return LocaleUtils.getInstance().getString(source);
    }


    @Override
    public void logInPressed() {
        listener.onRegistrationActivityCall(regManager.getRegistrationIntent());
    }

    /**
     * May be null or empty when no SKU was passed in and no subscription page provided one.
     */
    private String getProductId() {
        return subscriptionId;
    }

    private void consumePurchase() {
        // boughtSubsFound is only set to true together with foundSubscription holding a Purchase,
        // so the cast holds when this branch runs.
        if (boughtSubsFound) {
            Purchase purchase = (Purchase) foundSubscription;
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                    Logger.logD("SubscriptionOn purchase consumed");
                }
            });
        }
    }

    @Override
    public void setSKU(String sku) {
        this.subscriptionId = sku;
        // A null or empty SKU is still placed in the list; skuValid records that it cannot be
        // used.
        querySkus = new ArrayList<>();
        querySkus.add(sku);
        skuValid = !TextUtils.isEmpty(subscriptionId);
    }

    private String getSkuType() {
        // Every purchase, history and SKU-detail query in this class uses the subscription SKU
        // type, whatever the type field holds.
        return BillingClient.SkuType.SUBS;
    }
}
