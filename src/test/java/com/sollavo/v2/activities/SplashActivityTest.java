/*
 * Launches SplashActivity with the station server rule and follows both ways it can go. With the
 * server up it shows a message dialog whose text equals the fetched client features' message
 * title, and it finishes and starts TabsBaseActivity only after the dialog's positive button is
 * pressed. With the server stopped it shows an error container and starts nothing, and a retry
 * after restarting the server takes the same dialog path. The first test also builds the main
 * screen from the captured intent to check its toolbar title and its five tabs.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bralevio.v2.rc.R;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.StationServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    @Test
    public void startShowsTheConfigsMessageThenOpensTheMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog shows only once the features have been fetched, so it is awaited rather than
        // read at once.
        StationServerRule.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(SollavoDataStore.getInstance().getClientFeatures().getMessageTitle(),
                ((TextView) message.findViewById(R.id.message_dialog_message)).getText().toString());
        // The splash stays open while the message is unanswered; finishing is awaited only after
        // the positive click.
        assertFalse(splash.isFinishing());
        message.findViewById(R.id.message_dialog_positive).performClick();
        StationServerRule.await(splash::isFinishing);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), next.getComponent().getClassName());
        // The features fetched during the splash are kept in the data store for the next screen.
        assertNotNull(SollavoDataStore.getInstance().getClientFeatures());

        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class, next).setup().get();
        assertEquals("Harbour FM", ((Toolbar) tabs.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        assertEquals(5, tabLayout.getTabCount());
        assertEquals("Home", tabLayout.getTabAt(0).getText().toString());
    }

    @Test
    public void serverDownShowsTheErrorAndRetryReachesTheMainScreen() throws Exception {
        // The server is stopped before the activity is built so that its first fetch fails.
        station.stop();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        View error = splash.findViewById(R.id.splash_error_container);
        StationServerRule.await(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(!splash.isFinishing());
        // While the error shows, no activity has been started.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The server is restarted before the retry click, or the retry would fail the same way.
        station.restart();
        splash.findViewById(R.id.splash_retry_button).performClick();
        StationServerRule.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_positive).performClick();
        StationServerRule.await(splash::isFinishing);
        // A retry that gets through hides the error container again.
        assertEquals(View.GONE, error.getVisibility());
    }
}
