/*
 * Supplies a premium podcast screen with its post list, image loading setup, player launch bundle
 * and subscription text. requestPremiumShows stores the source and registers for that source's
 * data-store notification. When SollavoDataStore already holds the posts, it handles them at once;
 * otherwise onModelFetched delivers them later. Both paths reach the listener through
 * handlePremiumPost. destroy unregisters only the key built from the most recent source, and
 * setListener and setPostToOpen have to run before the calls that use them.
 */
package com.sollavo.v2.models.mvp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.bralevio.v2.rc.R;

/**
 * Loads podcast posts for a source from SollavoDataStore, either immediately or through a data-store
 * notification. It also prepares player launch bundles and the subscription text.
 */
public class PremiumPodcastModel implements DataStore.ModelsListener {

    private static String TAG = "PREMIUM_ONDEMAND";

    private RegistrationManager regManager;
    /**
     * Last source passed to requestPremiumShows; it forms part of the notification key.
     */
    private String sources;

    private PremiumModelListener listener;

    private PostModel postToOpen;

    public PremiumPodcastModel(RegistrationManager manager) {
        this.regManager = manager;
    }

    public void setListener(PremiumModelListener listener) {
        this.listener = listener;
    }

    /**
     * The posts are given to FullPlayerUtils only when client features allow player items, but the
     * listener is told in either case.
     */
    private void handlePremiumPost(PostsModel model) {
        ClientFeaturesModel feats = SollavoDataStore.getInstance().getClientFeatures();
        boolean isEnabled = feats != null && feats.isPlayerItemsAvailable();

        if (isEnabled) {
            FullPlayerUtils.getInstance().setPosts(model.getPosts());
        }

        listener.fetchedModel(model);
    }

    private void registerShowsListener() {
        // Concatenating null appends the text null, so the key is the prefix, then the source,
        // then null. The register and unregister methods build the identical string, so they must
        // stay in step.
        String notificationName = "PODCAST_POSTS_NOTIFICATION" + sources + null;
        SollavoDataStore.getInstance().registerListener(this, notificationName);
    }

    private void unregisterShowsListener() {
        String notificationName = "PODCAST_POSTS_NOTIFICATION" + sources + null;
        SollavoDataStore.getInstance().unregisterListener(this, notificationName);
    }

    /**
     * Progressive rendering lets an image show while it loads, and passing the old controller lets
     * Fresco reuse it for the same view.
     */
    public DraweeController getController(String url, DraweeController oldController) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(true)
                .build();

        return Fresco.newDraweeControllerBuilder()
                .setOldController(oldController)
                .setAutoPlayAnimations(true)
                .setImageRequest(request)
                .build();
    }

    /**
     * The same placeholder is used while loading and on failure, and the loaded image is
     * center-cropped to fill the view.
     */
    public GenericDraweeHierarchy getDraweeHierarchy() {
        return new GenericDraweeHierarchyBuilder(requestResources())
                .setFailureImage(R.drawable.album_cover_placeholder)
                .setPlaceholderImage(R.drawable.album_cover_placeholder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build();
    }

    public boolean checkImageExists(String cover) {
        return !TextUtils.isEmpty(cover);
    }

    /**
     * Requires setPostToOpen first, since postToOpen is dereferenced here. As side effects, it
     * also stores the source as last selected and adds the post to the recent list in preferences.
     */
    public Bundle requestPostBundle(String source, boolean isUserSubscribed) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.sollavo.activities.expanded.AUTOPLAY", true);
        bundle.putBoolean("com.sollavo.activities.expanded.FROMDEEPLINK", false);
        bundle.putParcelable("com.sollavo.activities.expanded.SHOW_MODEL_KEY", postToOpen.getShow());
        bundle.putBoolean("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
        bundle.putBoolean("com.sollavo.activities.expanded.USER_LOGGEDIN_KEY", isUserRegistered());
        bundle.putBoolean("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", isUserSubscribed);

        // The date entry is added only when the post has a calendar, so readers of the bundle must
        // handle its absence.
        if (postToOpen.getCalendar() != null) {
            bundle.putString("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(postToOpen.getCalendar()));
        }
        bundle.putBoolean("continuousPlay", postToOpen.isContinuousPlay());
        bundle.putString("source", source);

        PreferenceSettings.getInstance().setLastSelectedSources(source);
        PreferenceSettings.getInstance().writePostToRecentList(postToOpen);

        return bundle;
    }

    /**
     * Acts only when the last line of the layout is ellipsized; otherwise no new text is sent to
     * the listener.
     */
    public void checkIsEllipsized(String planDescription, Layout layout) {
        if (layout != null) {
            if (TextUtils.isEmpty(planDescription)) {
                return;
            }

            int numOfHiddenSymbols;
            int lines = layout.getLineCount();
            if (lines > 0) {
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {


                    // The two leading spaces keep the label apart from the truncated text.
                    String textMore = "  " + LocaleUtils.getInstance().getString(R.string.registration_more);

                    Paint paint = layout.getPaint();
                    float dotwid = paint.measureText("a");
                    float morewid = paint.measureText(textMore);
                    // Converts the label's width into a count of 'a' widths, rounded up, as an
                    // estimate of how many characters it displaces. For example, a 70 px label
                    // with a 12 px 'a' gives ceil(5.83) = 6.
                    int widthInNumOfDots = (int) Math.ceil(morewid / dotwid);

                    Spannable span = Spannable.Factory.getInstance().newSpannable(textMore);
                    span.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // 'More' button was pushed
                            listener.moreClick();
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            // The default draw state applies the link color; only the underline is
                            // then turned off.
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    }, 0, textMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    int leftPadding = 1;

                    numOfHiddenSymbols = ellipsisCount + widthInNumOfDots;
                    // Drops the ellipsized characters, room for the label, and one more. For
                    // example, 200 characters with ellipsisCount 30 and a label width of 6 keep
                    // 200 - (36 + 1) = 163; a text shorter than that keeps nothing but the label.
                    String reducedText = planDescription.substring(0, Math.max(0, planDescription.length() - (numOfHiddenSymbols + leftPadding)));
                    SpannableStringBuilder ssb = new SpannableStringBuilder(reducedText);

                    // TextUtils.concat keeps the clickable span on the label, which joining plain
                    // strings would drop.
                    CharSequence finalSpan = TextUtils.concat(ssb, span);

                    Logger.logD(TAG + "Text is ellipsized. Show the 'More' button");
                    listener.subtitleTextChanged(finalSpan);
                }
            }
        }
    }

    /**
     * Shows the full description in a dialog with no buttons, dismissed through the dialog's
     * default cancel behaviour.
     */
    public void prepareFullTextDialog(Activity activity, String planDescription) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.SimpleDialogTheme);
        dialog.setMessage(planDescription);
        dialog.show();
    }

    public Resources requestResources() {
        return SollavoApplication.getAppContext().getResources();
    }

    public String getErrorMessage() {
        return requestResources().getString(R.string.connection_error_message);
    }

    public boolean isUserRegistered() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Counts as registered whenever personalized mode is off or the features are missing; only
        // with personalized mode on does the answer depend on regManager.
        return !(features != null && features.isPersonalizedMode()) || regManager.isRegistered();
    }

    public void requestPremiumShows(String source) {
        sources = source;
        // Registers before the cached read; when getPosts returns null, the posts or a failure
        // arrive through the notification callbacks. When posts are cached, the listener is called
        // before this method returns.
        registerShowsListener();
        PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, "null", false);
        if (postsModel != null) {
            handlePremiumPost(postsModel);
        }
    }

    public String getToolbarTitle(String source) {
        String title = "";
        try {
            // A null anywhere along this chain, in the features or the page model, is caught and
            // yields an empty title.
            PageModel premiumModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.PODCAST_PREMIUM, source);
            title = premiumModel.getTitle(SollavoApplication.getAppContext());
        } catch (NullPointerException ex) {
            Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
        }
        return title;
    }

    /**
     * Does nothing without client features. On API 24 and above, compact HTML mode is used; older
     * versions use the one-argument fromHtml.
     */
    public void fetchSubscriptionDescription() {
        if (SollavoDataStore.getInstance().getClientFeatures() == null) {
            return;
        }
        Spanned planDescription;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            planDescription = Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms(), Html.FROM_HTML_MODE_COMPACT);
        } else {
            planDescription = Html.fromHtml(SollavoDataStore.getInstance().getClientFeatures().getDetailedTerms());
        }

        listener.subscriptionDescriptionFetched(planDescription);
    }

    public void destroy() {
        unregisterShowsListener();
    }

    public void setPostToOpen(PostModel postToOpen) {
        this.postToOpen = postToOpen;
    }

    @Override
    public void onModelFetched(String notificationName, Object desiredModel) {
        // The cast assumes the notification delivers a PostsModel, and the notification name is
        // not checked.
        handlePremiumPost((PostsModel) desiredModel);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable t) {
        // Any failure for the registered key is reported the same way, regardless of the
        // notification name or cause.
        listener.fetchingFailed();
    }

    public interface PremiumModelListener {
        void subtitleTextChanged(CharSequence planDescription);

        void fetchedModel(Model model);

        void subscriptionDescriptionFetched(Spanned planDescription);

        void fetchingFailed();

        void moreClick();
    }
}
