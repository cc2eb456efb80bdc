/*
 * Presenter for a premium podcast page configured by a string map that holds the image, title,
 * subtitle, list source and SKU name. It validates the map, fills the titles, loads the header
 * image, requests the premium show list and decides whether a tapped post opens or sends the user
 * to subscribe. It registers itself as the PremiumPodcastModel's listener and forwards fetched
 * posts, failures, subtitle changes, more clicks and the HTML description to the view listener.
 * setParams must run before any method that reads params, since those read the field with no null
 * check.
 */
package com.sollavo.v2.presenters;

import android.app.Activity;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.view.Gravity;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.models.mvp.PremiumPodcastModel;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

public class PremiumPodcastPresenter implements PremiumPodcastModel.PremiumModelListener {

    /**
     * Prefix added to every debug line from logD, giving messages like "PREMIUM_ONDEMAND: Fetched
     * model".
     */
    private static String TAG = "PREMIUM_ONDEMAND";
    private static String LOREM = "  --  Lorem input stream Lorem input stream Lorem input stream Lorem input stream Lorem input stream Lorem input stream Lorem input stream";

    /**
     * Keys read from the map passed to setParams; a key missing from the map yields null from get.
     */
    public static String PREMIUM_IMAGE_KEY = "PremiumImage";
    public static String PREMIUM_TITLE_KEY = "PremiumTitle";
    public static String PREMIUM_DESCRIPTION_KEY = "PremiumSubtitle";
    public static String PREMIUM_LIST_SOURCE_KEY = "PremiumListSource";
    public static String PREMIUM_SKU_NAME_KEY = "PremiumSkuNameSource";

    private PremiumPodcastModel premiumModel;
    private PremiumPodcastListener premiumListener;

    private Map<String, String> params;


    public PremiumPodcastPresenter(PremiumPodcastModel model, PremiumPodcastListener listener) {
        this.premiumListener = listener;
        this.premiumModel = model;
        // Registering here routes every model callback through this presenter before it reaches
        // the view.
        model.setListener(this);
    }

    public void fetchHTMLDescription() {
        premiumModel.fetchSubscriptionDescription();
    }

    public void logD(String message) {
        Logger.logD(TAG + ": " + message);
    }

    public void checkMoreVisibility(Layout layout) {
        // The model checks the same subtitle that fillText shows against the given text layout.
        premiumModel.checkIsEllipsized( getSubtitle(), layout);
    }

    public void fillText() {
        premiumListener.fillTheTitles(params.get(PREMIUM_TITLE_KEY), getSubtitle());
    }

    public void setParams (Map<String, String> params) {
        this.params = params;
        // An empty map marks the page invalid but is still stored, so later lookups return null
        // instead of throwing; a null map would throw here.
        if (params.size() == 0) {
            logD("params not found. Page not valid");
            premiumListener.pageNotValid();
        }
    }

    public String getErrorMessage() {
        return premiumModel.getErrorMessage();
    }

    public void setUpGravity() {
        // In an RTL locale the text aligns right and the close icon is the mirrored drawable;
        // otherwise left and the standard icon.
        premiumListener.gravityChanged( LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT);
        premiumListener.onCloseItemSetup(LocaleUtils.getInstance().isRtlLocale() ? R.drawable.ic_action_close_rtl : R.drawable.ic_action_close);

    }

    public void requestPremiumShows() {
        premiumModel.requestPremiumShows(params.get(PREMIUM_LIST_SOURCE_KEY));
    }

    public void handleItemPressed(boolean isSubscribed, PostModel post) {

        // Stored first because handleSelectedItem takes no post and builds its bundle from the one
        // the model holds.
        premiumModel.setPostToOpen(post);

        // A post with no show counts as free.
        boolean isPremium = (post.getShow() != null && post.getShow().isPremium());

        // A premium post needs both a subscription and a registered user: subscribed but
        // unregistered on a premium show gives userNotSubscribed, while a free post opens even
        // when neither holds.
        if ((!isSubscribed || !premiumModel.isUserRegistered()) && isPremium) {
            premiumListener.userNotSubscribed();
        } else {
            handleSelectedItem(isSubscribed);
        }
    }

    public void handleSelectedItem(boolean isSubscribed) {
        // The bundle is built by the model from the list source and the subscription flag for the
        // post stored earlier.
        premiumListener.openSelectedPost(premiumModel.requestPostBundle(params.get(PREMIUM_LIST_SOURCE_KEY), isSubscribed));
    }

    public void onMoreButtonClick(Activity activity, String planDescription) {
        premiumModel.prepareFullTextDialog(activity, planDescription);
    }

    public void loadImage(DraweeController oldController) {
        logD("Try to load Premium Image");

        String imageId = params.get(PREMIUM_IMAGE_KEY);
        // With no image for the id, the view is told to fail; otherwise the model builds a
        // controller, given the old one, plus a hierarchy for it.
        if (premiumModel.checkImageExists(imageId)) {
            premiumListener.preparedToLoadImage(premiumModel.getController(imageId, oldController), premiumModel.getDraweeHierarchy());
        } else {
            logD("Premium image not found");
            premiumListener.failedToLoadImage();
        }
    }

    @Override
    public void fetchedModel(Model model) {
        logD("Fetched model");
        // Only a PostsModel is passed on; any other Model is logged and ignored.
        if (model instanceof PostsModel) {
            premiumListener.fetchedPremiumPosts(((PostsModel) model).getPosts());
        }
    }

    public String getSubtitle() {
        return params.get(PREMIUM_DESCRIPTION_KEY);
    }

    public String getToolbarTitle() {  return premiumModel.getToolbarTitle(getSkuName()); }

    public String getSkuName() {  return params.get(PREMIUM_SKU_NAME_KEY); }

    // Listeners callback

    @Override
    public void moreClick() {
        premiumListener.moreClick();
    }

    @Override
    public void fetchingFailed() {
        // Logs the failure and tells the view; no retry is made here.
        logD("Failed to fetch model");
        premiumListener.failedToFetchPremiumPosts();
    }

    @Override
    public void subtitleTextChanged(CharSequence charSequence) {
        premiumListener.onSubtitleChanged(charSequence);
    }

    @Override
    public void subscriptionDescriptionFetched(Spanned description) {
        premiumListener.htmlDescriptionFetched(description);
    }

    public void destroy() {
        // Releases the model's resources; the presenter itself holds no disposable objects.
        premiumModel.destroy();
    }

    public interface PremiumPodcastListener {
        void pageNotValid();
        void userNotSubscribed();
        void fillTheTitles(String title, String subtitle);
        void preparedToLoadImage(DraweeController controller, GenericDraweeHierarchy hierarchy);
        void failedToLoadImage();
        void fetchedPremiumPosts(ArrayList<PostModel> posts);
        void failedToFetchPremiumPosts();
        void gravityChanged(int gravity);
        void onCloseItemSetup(int iconResId);
        void openSelectedPost (Bundle bundle);
        void onSubtitleChanged(CharSequence charSequence);
        void moreClick();
        void htmlDescriptionFetched(Spanned message); // subscription description
    }

}
