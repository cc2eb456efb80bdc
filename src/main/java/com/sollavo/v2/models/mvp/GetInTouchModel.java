/*
 * Builds the list of contact options for a get-in-touch screen from a model carried in the
 * launching Intent. setupList picks the model by an int type extra and adds one item per contact
 * channel the model provides; SMS and call also need device telephony. It then reports success or
 * failure to the listener, and generateAdapter wraps the collected items in a ContactUsAdapter.
 * Item clicks travel from the adapter back through this class to the listener as a ContactType.
 * setListener must be called before setupList or generateAdapter, since both call the listener
 * directly.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Serves as the adapter's click listener, so the adapter only deals with this model and never with
 * the screen's listener.
 */
public class GetInTouchModel implements ContactUsAdapter.ContactItemClickListener {

    private Context context;
    private Intent intent;
    private ContactUsAdapter adapter;
    /**
     * Shared between setupList, which fills it, and generateAdapter, which hands it to the
     * adapter; it is never cleared, so calling setupList twice adds the items again.
     */
    private ArrayList<ContactUsItem> items;
    private GetInTouchModelListener listener;
    /**
     * Fully qualified because this class has the same simple name; holds the model chosen by
     * setupList, or null.
     */
    private com.sollavo.core.models.GetInTouchModel getInTouchModel;

    public GetInTouchModel(Context context, Intent intent) {
        this.intent = intent;
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * The interface describes behavior that can be performed by Presenter notified by Model
     */
    public interface GetInTouchModelListener {
        void onItemClick(ContactType type);

        void configuredSuccess();

        void failedToConfigure();

        void adapterConfigured(ContactUsAdapter adapter);
    }

    public enum ContactType {
        SMS,
        CALL,
        EMAIL,
        TWITTER
    }

    public void setListener(GetInTouchModelListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when there is no package manager or when the check throws, so phone-based
     * options are hidden on any failure.
     */
    private boolean isTelephonyManagerEnabled() {
        boolean isPackageManager = false;
        try {
            if (context.getPackageManager() != null) {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    isPackageManager = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isPackageManager;
    }

    /**
     * Items are appended in call order, so the list shows SMS, call, Twitter and email for
     * whichever pass their check; a false flag adds nothing.
     */
    private void configureItem(ContactType contactType, int id, boolean visible) {
        if (visible) {
            ContactUsItem contactUsItem = new ContactUsItem();
            contactUsItem.setCaption(id);
            contactUsItem.setId(contactType);
            items.add(contactUsItem);
        }
    }

    /**
     * Uses whatever items exist at call time, so it has to follow setupList to show anything.
     */
    public void generateAdapter() {
        adapter = new ContactUsAdapter(context, items, this);
        listener.adapterConfigured(adapter);
    }

    public void setupList() {
        /**
         * Depending on who starts GetInTouchActivity
         * we might receive show model or GetInTouchModel object.
         */
        Model getInTouchModelObject = getModelToParse();

        if (getInTouchModelObject != null) {

            // A GetInTouchModel is used as is, while a ShowModel contributes its nested
            // get-in-touch model; if that is null, the branch below reports failedToConfigure.
            if (getInTouchModelObject instanceof com.sollavo.core.models.GetInTouchModel) {
                getInTouchModel = (com.sollavo.core.models.GetInTouchModel) getInTouchModelObject;
            }

            if (getInTouchModelObject instanceof ShowModel) {
                ShowModel show = (ShowModel) getInTouchModelObject;
                getInTouchModel = show.getGetInTouch();
            }

            // Success is reported even when no channel passes its check and the list stays empty.
            if (getInTouchModel != null) {
                // Configure item for SMS
                boolean msg = getInTouchModel.getSMS() != null && isTelephonyManagerEnabled();
                configureItem(ContactType.SMS, R.string.text_us, msg);
                Logger.logD("GetInTouchActivity: configureButtonForShow: SMS button is set to be " + (msg ? "ENABLED" : "DISABLED"));

                // Configure item for CALL
                boolean call = getInTouchModel.getPhone() != null && isTelephonyManagerEnabled();
                configureItem(ContactType.CALL, R.string.call_the_show, call);
                Logger.logD("GetInTouchActivity: configureButtonForShow: CALL button is set to be " + (call ? "ENABLED" : "DISABLED"));

                // Configure item for TWEET
                boolean tweet = getInTouchModel.getTwitter() != null;
                configureItem(ContactType.TWITTER, R.string.tweet_us, tweet);
                Logger.logD("GetInTouchActivity: configureButtonForShow: TWEET button is set to be " + (tweet ? "ENABLED" : "DISABLED"));

                // Configure item for EMAIL
                boolean email = getInTouchModel.getEmail() != null;
                configureItem(ContactType.EMAIL, R.string.email_us, email);
                Logger.logD("GetInTouchActivity: configureButtonForShow: EMAIL button is set to be " + (email ? "ENABLED" : "DISABLED"));

                listener.configuredSuccess();
            } else {
                listener.failedToConfigure();
            }
        } else {
            listener.failedToConfigure();
        }
    }

    public String getAdUnitId() {
        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        if (featuresModel != null && featuresModel.getFeatureAds() != null) {
            return featuresModel.getFeatureAds().getBannerAd();
        } else {
            return "";
        }
    }

    /**
     * True for exactly adMob, and true by default when the features or the ad section are missing.
     */
    public boolean isGoogleAd() {
        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        if (featuresModel != null && featuresModel.getFeatureAds() != null) {
            return TextUtils.equals(featuresModel.getFeatureAds().getAdNetwork(), "adMob");
        } else {
            return true;
        }
    }

    @Override
    public void onItemClick(ContactType id) {
        listener.onItemClick(id);
    }

    /**
     * Type 0 reads GET_IN_TOUCH_MODEL_KEY and type 1 reads SHOW_MODEL_KEY. A missing type extra
     * gives -1, and any other value leaves the model null, which setupList treats as failure.
     */
    private Model getModelToParse() {
        Model model = null;
        int modelType = intent.getIntExtra("PARCELABLE_SHOW_KEY", -1);

        switch (modelType) {
            case 0:
                model = intent.getParcelableExtra("GET_IN_TOUCH_MODEL_KEY");
                break;
            case 1:
                model = intent.getParcelableExtra("SHOW_MODEL_KEY");
                break;
            default:
        }

        return model;
    }

    public com.sollavo.core.models.GetInTouchModel getGetInTouchModel() {
        return getInTouchModel;
    }

    /**
     * One row of the contact list; its icon comes from the contact type and has no setter of its
     * own.
     */
    public static class ContactUsItem {
        private ContactType id;
        private String caption;
        private int imageSource;

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        /**
         * Resolves the text immediately through LocaleUtils and stores it, so an existing item
         * keeps the string it got when it was built.
         */
        public void setCaption(int stringId) {
            this.caption = LocaleUtils.getInstance().getString(stringId);
        }

        public ContactType getId() {
            return id;
        }

        public int getImageSource() {
            return imageSource;
        }

        /**
         * Setting the id also picks the icon; for example, EMAIL sets ic_email. Passing null
         * throws a NullPointerException at the switch, because switching on a null enum does so.
         */
        public void setId(ContactType newId) {
            this.id = newId;

            switch (newId) {
                case CALL:
                    this.imageSource = R.drawable.ic_call;
                    break;
                case SMS:
                    this.imageSource = R.drawable.ic_chat_bubble;
                    break;
                case TWITTER:
                    this.imageSource = R.drawable.ic_twitter;
                    break;
                case EMAIL:
                    this.imageSource = R.drawable.ic_email;
                    break;
                default:
                    break;
            }
        }
    }
}
