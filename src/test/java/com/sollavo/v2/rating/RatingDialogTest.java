/*
 * Checks RatingDialog's timing and its buttons inside a bare AppCompatActivity. Timing is read
 * through canShowRatingDialog on a fresh dialog each time, so all its state lives in the rating
 * JSON of PreferenceSettings, which waitDays rewinds to fake the passing of days. promptIsDue
 * comes before a prompt is shown: it makes the first check, which stores the start time, then
 * moves three days on. The button tests then show the dialog as a DialogFragment, tap one button
 * or cancel it, and check which activity started and whether the prompt returns after three or
 * thirty days.
 */
package com.sollavo.v2.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The rating prompt: when it may show, and what each of its buttons does.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static boolean canShow() {
        return new RatingDialog().canShowRatingDialog();
    }

    /** As if the days had passed: the app reads the wall clock, so the stored time moves back. */
    private static void waitDays(int days) throws JSONException {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        JSONObject rating = settings.getRatingSettings();
        // appear_time must already be stored, or getLong throws, so a check has to come first. The
        // extra minute puts the gap just past the day count rather than on it: waitDays(3) moves
        // it back 259,260,000 ms.
        rating.put("appear_time", rating.getLong("appear_time") - Duration.ofDays(days).plusMinutes(1).toMillis());
        settings.setRatingSettings(rating);
    }

    private static void promptIsDue() throws JSONException {
        // This first check returns false, but it stores the start time that waitDays rewinds.
        canShow();
        waitDays(3);
        assertTrue(canShow());
    }

    /** Shows the prompt as the main screen does. */
    private AlertDialog show() {
        RatingDialog dialog = new RatingDialog();
        dialog.show(activity.getSupportFragmentManager(), "rating");
        // Idling the main looper runs the pending fragment transaction, so getDialog() is set and
        // already showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertTrue(alert.isShowing());
        return alert;
    }

    private void tap(int button) {
        AlertDialog alert = show();
        alert.getButton(button).performClick();
        // Idled again so the click's dismissal has run before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void firstShowsThreeDaysAfterTheFirstCheck() throws Exception {
        // The first check starts the clock. Two days later is still too soon; one more day, three
        // days and two minutes in all, is enough.
        assertFalse(canShow());
        waitDays(2);
        assertFalse(canShow());
        waitDays(1);
        assertTrue(canShow());
    }

    @Test
    public void rateOpensTheStoreAndStopsThePrompts() throws Exception {
        String details = "market://details?id=" + activity.getPackageName();
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registers a store activity for the market details intent, so that intent resolves in
        // this test's package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(details)), store);
        promptIsDue();

        tap(AlertDialog.BUTTON_POSITIVE);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(details, started.getDataString());
        // Even thirty days on, the prompt stays away after a rating.
        waitDays(30);
        assertFalse(canShow());
    }

    @Test
    public void neverStopsThePrompts() throws Exception {
        promptIsDue();

        tap(AlertDialog.BUTTON_NEGATIVE);

        // Null means the button started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitDays(30);
        assertFalse(canShow());
    }

    @Test
    public void laterAsksAgainThreeDaysLater() throws Exception {
        promptIsDue();

        tap(AlertDialog.BUTTON_NEUTRAL);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // Later restarts the wait from the tap: the prompt is off at once and due again after
        // three days.
        assertFalse(canShow());
        waitDays(3);
        assertTrue(canShow());
    }

    @Test
    public void backingOutAlsoAsksAgainThreeDaysLater() throws Exception {
        promptIsDue();

        // cancel() acts as backing out, and the idle runs its callbacks before the checks.
        show().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(canShow());
        waitDays(3);
        assertTrue(canShow());
    }
}
