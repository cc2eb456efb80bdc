/*
 * Presenter for a contact screen that sits between GetInTouchModel and the view. It registers
 * itself as the model's listener, asks the model to build the contact list and the adapter, and
 * relays the model's success, failure and adapter callbacks to the view listener. A tapped contact
 * type is first reported to analytics and then mapped to the matching view action, which receives
 * the model's contact data. It also puts a single banner ad, Google or Facebook as the model
 * decides, into a given container.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.sollavo.v2.models.mvp.GetInTouchModel;

public class GetInTouchPresenter implements GetInTouchModel.GetInTouchModelListener {

    private GetInTouchModel model;
    private GetInTouchListener listener;
    private com.facebook.ads.AdView facebookBannerAd;
    private AdView googleBannerAd;

    public GetInTouchPresenter(GetInTouchModel model, GetInTouchListener listener) {
        this.model = model;
        // Registering in the constructor means callbacks triggered by setupContactList or
        // setupAdapter already reach this presenter.
        model.setListener(this);
        this.listener = listener;
    }

    public void setupContactList() {
        model.setupList();
    }

    public void setupAdapter() {
        model.generateAdapter();
    }

    @Override
    public void onItemClick(GetInTouchModel.ContactType type) {
        // Reported before the switch, so every tap is counted; a type with no case below is only
        // reported and starts no action.
        AnalyticsHelper.reportGetInTouchByType(type);
        switch (type) {
            case TWITTER:
                // Each action receives the core contact model from the model, a different type
                // from the mvp GetInTouchModel that the presenter holds.
                listener.onTwitterClicked(model.getGetInTouchModel());
                break;
            case CALL:
                listener.onCallClicked(model.getGetInTouchModel());
                break;
            case SMS:
                listener.onSmsClicked(model.getGetInTouchModel());
                break;
            case EMAIL:
                listener.onEmailClicked(model.getGetInTouchModel());
                break;
        }
    }

    @Override
    public void failedToConfigure() {
        // The three callbacks below only pass the model's result on to the view unchanged.
        listener.failedToConfigure();
    }

    @Override
    public void configuredSuccess() {
        listener.onConfigured();
    }

    @Override
    public void adapterConfigured(ContactUsAdapter adapter) {
        listener.adapterConfigured(adapter);
    }

    private View getAdView(Context context) {
        View adView = null;
        String adUnitId = model.getAdUnitId();
        // A null or empty unit id returns null, so no banner is placed.
        if (!TextUtils.isEmpty(adUnitId)) {
            if (model.isGoogleAd()) {
                // SMART_BANNER spans the screen width, unlike the fixed BANNER used on the chat
                // screen; the Facebook branch uses a 50dp-high banner.
                adView = new AdView(context);
                ((AdView)adView).setAdSize(AdSize.SMART_BANNER);
                ((AdView)adView).setAdUnitId(model.getAdUnitId());
            } else {
                adView = new com.facebook.ads.AdView(context, adUnitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            }
        }
        return adView;
    }

    public void initAdAndRequest(ViewGroup viewGroup) {
        if (model.isGoogleAd()) {
            // The cast matches getAdView's branch because both test isGoogleAd; a null view means
            // nothing is added or loaded.
            googleBannerAd = (AdView) getAdView(viewGroup.getContext());
            if (googleBannerAd != null) {
                viewGroup.addView(googleBannerAd);
                // A default request with no extra targeting.
                AdRequest adRequest = new AdRequest.Builder().build();
                googleBannerAd.loadAd(adRequest);
            }
        } else {
            facebookBannerAd = (com.facebook.ads.AdView)getAdView(viewGroup.getContext());
            if (facebookBannerAd != null) {
                viewGroup.addView(facebookBannerAd);
                facebookBannerAd.loadAd();
            }
        }
    }

    /**
     * Implemented by the view; one method per contact action plus the three setup results relayed
     * from the model.
     */
    public interface GetInTouchListener {
        void onTwitterClicked(com.sollavo.core.models.GetInTouchModel getInTouchModel);
        void onCallClicked(com.sollavo.core.models.GetInTouchModel getInTouchModel);
        void onSmsClicked(com.sollavo.core.models.GetInTouchModel getInTouchModel);
        void onEmailClicked(com.sollavo.core.models.GetInTouchModel getInTouchModel);
        void adapterConfigured(ContactUsAdapter adapter);
        void onConfigured();
        void failedToConfigure();
    }
}
