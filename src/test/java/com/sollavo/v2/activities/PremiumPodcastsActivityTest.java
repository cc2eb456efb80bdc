/*
 * Exercises the premium area against the server of StationServerRule: the premium tab in
 * TabsBaseActivity, PremiumPodcastsActivity showing one collection with its subscribe sheet, and
 * the dialogs SubscriptionPresenter raises. Before each test the client features are requested and
 * awaited. The open and show helpers launch the collection and wait until its list has laid out
 * three rows, so later taps by adapter position find their view holders. Subscription state is
 * driven either by calling the presenter's subscriptionStateChanged directly or by handing its
 * model a purchase through reflection. Outcomes are read from started intents, dialogs, toasts,
 * captured logs, PreferenceSettings and the events the server recorded.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bralevio.v2.rc.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.FreshProcess;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.PodcastsPremiumFragment;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.presenters.SubscriptionPresenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.TimerTask;

/**
 * The premium tab, a premium collection with its paywall, and the subscription dialogs. The
 * billing library finds no store here, so it answers unpaid; a test that wants a paid user answers
 * for the store itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumPodcastsActivityTest {

    /**
     * The rule's server records the events it receives; purchaseSent reads them back through
     * station.server().getEvents().
     */
    @Rule
    public StationServerRule station = new StationServerRule();

    @Before
    public void loadFeatures() throws Exception {
        // getClientFeatures(true) asks for the features to be loaded; the wait then polls the
        // no-argument getter until it returns non-null, so no test starts without them.
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
    }

    /**
     * Measures and lays out the whole window at 1080 by 2400 px, because a RecyclerView creates
     * child views only during layout; callers repeat it inside await so rows bound after data
     * arrives are counted.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
    }

    /** The collection "premium" as the premium tab opens it, with its posts shown. */
    private PremiumPodcastsActivity open() throws Exception {
        // Builds the intent with the presenter's four keys; the list source "premium" names the
        // collection whose three posts show() waits for, and "sub1" is the SKU the paid-user test
        // answers for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumPodcastsActivity.class)
                .putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, "Captain's log")
                .putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, "Harbour Premium")
                .putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, "premium")
                .putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1");
        return show(intent);
    }

    private PremiumPodcastsActivity show(Intent intent) throws Exception {
        PremiumPodcastsActivity premium = Robolectric.buildActivity(PremiumPodcastsActivity.class, intent).setup().get();
        RecyclerView list = premium.findViewById(R.id.premium_collection_list);
        // The list fills asynchronously, so every poll lays the window out again and checks for
        // exactly three rows; a collection with another post count keeps the wait polling.
        StationServerRule.await(() -> {
            layout(premium);
            return list.getChildCount() == 3;
        });
        return premium;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so tapping
     * relies on show() having laid out all three rows first.
     */
    private static void tap(PremiumPodcastsActivity premium, int position) {
        ((RecyclerView) premium.findViewById(R.id.premium_collection_list)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static Intent player(PremiumPodcastsActivity premium, String showId) {
        // Takes the next started intent and checks that it opens the expanded player with autoplay
        // on, the ShowModel of the expected show id and source "premium"; the intent is returned
        // so the caller can check the subscription extra or launch it again.
        Intent player = shadowOf(premium).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("com.sollavo.activities.expanded.AUTOPLAY", false));
        assertEquals(showId, ((ShowModel) player.getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY")).getShowID());
        assertEquals("premium", player.getStringExtra("source"));
        return player;
    }

    private static boolean logged(String text) {
        // Searches every captured log message for the text; the tests use it to check that an
        // analytics message was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private boolean purchaseSent() {
        // True when the server recorded any event of type purchasedItem; used to show that a
        // billing flow with no store reports no purchase.
        for (JSONObject event : station.server().getEvents()) {
            if ("purchasedItem".equals(event.optString("type"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Robolectric lays text out on one line, a pixel a letter, and cuts none: here the letters past
     * a layout's width are cut, as a phone's layout would cut them.
     */
    @Implements(StaticLayout.class)
    public static class CuttingLayout {
        /**
         * The StaticLayout being shadowed; its text and ellipsized width feed the count below.
         */
        @RealObject
        private StaticLayout layout;

        @Implementation
        protected int getEllipsisCount(int line) {
            CharSequence text = layout.getText();
            // One pixel per letter: the letters past the ellipsized width are the count, floored
            // at 0, and the line argument is ignored since the text lies on one line. For "Harbour
            // Premium", 15 letters at width 3, the count is 12; a null text counts 0.
            return text == null ? 0 : Math.max(0, text.length() - layout.getEllipsizedWidth());
        }
    }

    @Test
    @Config(shadows = CuttingLayout.class)
    public void premiumTabListsTheCollectionsAndOpensOne() throws Exception {
        // The whole main screen is built first, so the premium tab's collections come from the
        // server like the app's own.
        TabsBaseActivity main = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Selects the tab whose label reads "Premium"; the fragment in tab_content below is
            // then the premium one.
            if ("Premium".contentEquals(tabs.getTabAt(i).getText())) {
                tabs.selectTab(tabs.getTabAt(i));
            }
        }
        PodcastsPremiumFragment fragment = (PodcastsPremiumFragment) main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        RecyclerView collections = fragment.getView().findViewById(R.id.videosList);
        // Two collections are expected; the window is laid out again on each poll so their rows
        // exist to be clicked.
        StationServerRule.await(() -> {
            layout(main);
            return collections.getChildCount() == 2;
        });
        // The first collection's click must start PremiumPodcastsActivity with SKU "sub1", and
        // that same intent is launched below.
        collections.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumPodcastsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sub1", intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY));

        // a screen narrow enough to cut the description at a pixel a letter
        RuntimeEnvironment.setQualifiers("w100dp");
        // The qualifier is set before show() builds the collection screen, so its description is
        // laid out at the narrow width.
        PremiumPodcastsActivity premium = show(intent);
        assertEquals("Captain's log, part two", ((TextView) premium.findViewById(R.id.premium_collection_title)).getText().toString());
        String description = ((TextView) premium.findViewById(R.id.premium_collection_description)).getText().toString();
        // The cut description ends with two spaces and the "more" label rather than the full text.
        assertTrue(description, description.startsWith("Harbour Premium: the captain") && description.endsWith("  more"));
        Spanned shown = (Spanned) ((TextView) premium.findViewById(R.id.premium_collection_description)).getText();
        // The label carries a ClickableSpan; clicking it must open a dialog whose message is the
        // whole description extra.
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(null);
        assertEquals(intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_collection_image).getVisibility());
        assertEquals("Premium", premium.getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(shadows = CuttingLayout.class)
    public void aDescriptionCutShorterThanTheMoreLabelLeavesTheLabel() throws Exception {
        // open() uses the ordinary width, and the layout handed over below is what forces the cut.
        PremiumPodcastsActivity premium = open();
        TextView description = premium.findViewById(R.id.premium_collection_description);
        // a line three letters wide cuts all of "Harbour Premium"
        premium.premiumPresenter.checkMoreVisibility(StaticLayout.Builder.obtain("Harbour Premium", 0, 15, description.getPaint(), 3)
                .setEllipsize(TextUtils.TruncateAt.END).setMaxLines(1).build());
        // Nothing of the description is kept and only the label is left, not an empty text.
        assertEquals("  more", description.getText().toString());
    }

    @Test
    public void pageRestoredBeforeTheConfigHasComeListsItsPosts() throws Exception {
        // FreshProcess.start() makes the page open as a process would find it on a restore, before
        // the client configuration has come; the list must still load its three posts.
        FreshProcess.start();
        PremiumPodcastsActivity premium = open();
        assertEquals("Captain's log", ((TextView) premium.findViewById(R.id.premium_collection_title)).getText().toString());
    }

    @Test
    public void unpaidUserMeetsTheSubscribeSheetAndPlaysFreePosts() throws Exception {
        PremiumPodcastsActivity premium = open();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(premium.findViewById(R.id.bottomPremiumSubscription));
        // The subscribe sheet waits collapsed until a locked post is tapped.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        tap(premium, 0);
        // Tapping post 0 as an unpaid user expands the sheet instead of starting the player, so no
        // activity is started.
        StationServerRule.await(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertNull(shadowOf(premium).getNextStartedActivity());

        // the billing flow starts and, with no store, ends with no purchase
        premium.findViewById(R.id.subscribeButton).performClick();
        assertTrue(logged("Analytics: subscribe button"));
        // The click is logged for analytics, yet with no store answering, the user stays
        // unsubscribed and no purchasedItem event reaches the server.
        assertFalse(premium.subscriptionPresenter.isUserSubscribed());
        assertFalse(purchaseSent());

        premium.findViewById(R.id.logInButton).performClick();
        // Log in starts an activity for a result, under request code 152.
        assertEquals(152, shadowOf(premium).getNextStartedActivityForResult().requestCode);

        // Post 1, ep-8, plays for an unpaid user, and the player is told the user is not
        // subscribed.
        tap(premium, 1);
        Intent player = player(premium, "ep-8");
        assertFalse(player.getBooleanExtra("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", true));
    }

    @Test
    public void paidUserPlaysAPremiumPost() throws Exception {
        PremiumPodcastsActivity premium = open();
        // the test answers as a store that holds a bought "sub1"
        Field model = SubscriptionPresenter.class.getDeclaredField("model");
        model.setAccessible(true);
        // A purchase of "sub1" with an empty signature.
        Purchase bought = new Purchase("{\"productId\":\"sub1\",\"purchaseToken\":\"paid\",\"purchaseState\":1}", "");
        ((SubscriptionModelV2) model.get(premium.subscriptionPresenter)).onQueryPurchasesResponse(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(bought));
        // An OK query response holding that purchase must turn the presenter's status to
        // SUBSCRIBED.
        assertEquals(SubscriptionPresenter.SubscriptionState.SUBSCRIBED, premium.subscriptionPresenter.getStatus());
        tap(premium, 0);
        Intent player = player(premium, "ep-6");
        assertTrue(player.getBooleanExtra("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", false));
        // ServiceHost hosts PlaybackService while the player launched from this intent starts the
        // episode.
        ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);
        try {
            Robolectric.buildActivity(ExpandedPlayerActivity.class, player).setup();
            // Waits until playback has started and the played show is ep-6.
            host.await(() -> PlaybackServiceHelper.isPlaying()
                    && "ep-6".equals(PlaybackDataStore.getInstance().getPlayedShow().getShowID()));
        } finally {
            // The service is destroyed even when the wait fails, so the next step starts with no
            // service running.
            host.destroy();
        }
        // without the subscription the player keeps the episode closed
        PlaybackServiceHelper.stop(premium, true);
        Robolectric.buildActivity(ExpandedPlayerActivity.class,
                player.putExtra("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", false)).setup();
        assertEquals(premium.getString(R.string.expanded_premium_only), ShadowToast.getTextOfLatestToast());
        assertNull(PlaybackDataStore.getInstance().getPlayedShow());
    }

    private static void press(int button) {
        // Clicks a button of the showing dialog, then drains the main looper so the work the click
        // posts has run before the caller asserts; with no dialog showing, shownDialog returns
        // null and the click cannot run.
        shownDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so only one still showing counts;
        // assertNull(shownDialog()) therefore means no dialog is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void errorDialogAsksToCheckAgainUntilNeverOrThreeAnswers() throws Exception {
        PremiumPodcastsActivity premium = open();
        SubscriptionPresenter subscription = premium.subscriptionPresenter;
        PreferenceSettings settings = PreferenceSettings.getInstance();
        // a token is stored, yet the store finds no subscription
        subscription.subscriptionStateChanged(false, true);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer counts one attempt and puts the dialog off, so the same call right
        // after shows nothing.
        assertEquals(1, settings.getErrorDialogAttempts());
        subscription.subscriptionStateChanged(false, true);
        assertNull(shownDialog());

        // once the snooze is over, "yes" checks the store again, which holds no subscription
        settings.setErrorDialogTime(0);
        settings.setSubsToken("stored");
        subscription.subscriptionStateChanged(false, true);
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive answer asks the store again; the wait ends once the status is UNSUBSCRIBED
        // and the subscribe button is disabled.
        StationServerRule.await(() -> subscription.getStatus() == SubscriptionPresenter.SubscriptionState.UNSUBSCRIBED
                && !premium.findViewById(R.id.subscribeButton).isEnabled());
        // The stored token is replaced by a message starting "You are not subscribed yet".
        assertTrue(settings.getSubsToken().startsWith("You are not subscribed yet"));

        settings.setErrorDialogTime(0);
        subscription.subscriptionStateChanged(false, true);
        // After the neutral answer, the dialog stays away even once its time is reset to 0.
        press(DialogInterface.BUTTON_NEUTRAL);
        settings.setErrorDialogTime(0);
        subscription.subscriptionStateChanged(false, true);
        assertNull(shownDialog());
        // Cancels any dialog still pending, so none fires into a later test.
        subscription.abortFiringTheDialog();
    }

    @Test
    public void tokenInvalidDialogOffersToSubscribeOncePerDay() throws Exception {
        PremiumPodcastsActivity premium = open();
        // The first argument true and second false put the presenter in TOKEN_INVALID, which swaps
        // the subscribe button for log in and shows the token-invalid dialog.
        premium.subscriptionPresenter.subscriptionStateChanged(true, false);
        assertEquals(SubscriptionPresenter.SubscriptionState.TOKEN_INVALID, premium.subscriptionPresenter.getStatus());
        assertEquals(View.GONE, premium.findViewById(R.id.subscribeButton).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.logInButton).getVisibility());
        AlertDialog dialog = shownDialog();
        assertEquals(premium.getString(R.string.subscription_token_invalid_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(logged("Analytics: subscribe button"));
        // The positive answer logs the subscribe click and pushes the next allowed time for this
        // dialog into the future, so the repeated call below shows nothing.
        assertTrue(PreferenceSettings.getInstance().getInvalidTokenDialogTime() > System.currentTimeMillis());
        premium.subscriptionPresenter.subscriptionStateChanged(true, false);
        assertNull(shownDialog());
    }

    @Test
    public void upsellDialogComesWhenDueAndPutsItselfOff() throws Exception {
        PremiumPodcastsActivity premium = open();
        // A firing time of 1 ms lies in the past, so the upsell is already due.
        PreferenceSettings.getInstance().setDialogFiringTime(1);
        premium.subscriptionPresenter.subscriptionStateChanged(false, false);
        // the dialog's random 15-60 s delay is not waited for: its task runs now
        Field task = SubscriptionPresenter.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(premium.subscriptionPresenter)).run();
        StationServerRule.await(() -> shownDialog() != null);
        AlertDialog upsell = shownDialog();
        assertEquals(premium.getString(R.string.subscribe_button_title), upsell.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(logged("Analytics: subscribe button"));
        // Answering moves the next firing time into the future, and canBeShown turns false.
        assertTrue(PreferenceSettings.getInstance().getDialogFiringTime() > System.currentTimeMillis());
        assertFalse(premium.subscriptionPresenter.canBeShown());
        // Cancels the presenter's pending dialog so it cannot fire after the test.
        premium.subscriptionPresenter.abortFiringTheDialog();
    }
}
