/*
 * Robolectric tests of push handling: incoming messages through SollavoFirebaseMessagingService
 * and token registration through FirebasePushRegistrar. The message tests create the messaging
 * service with Robolectric and call onMessageReceived with a RemoteMessage built from a Bundle, as
 * the host would. One test follows a data message through its notification, the tap intent,
 * SplashActivity and TabsBaseActivity to ChartActivity; another marks the app as on screen and
 * expects a nested message to produce only a server event; the last sends a token while the server
 * is down and again after it returns.
 */
package com.sollavo.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import com.bralevio.v2.rc.R;
import com.google.firebase.messaging.RemoteMessage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.activities.ChartActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    @Test
    public void dataMessageShowsANotificationThatOpensTheDeepLink() throws Exception {
        // The features are loaded before the message arrives and the tap is followed into the app.
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        Bundle data = new Bundle();
        // A data message with only page and station keys, no message key.
        data.putString("page", "chart");
        data.putString("station", "5001");
        // the host hands the message to the app's messaging service
        SollavoFirebaseMessagingService service = Robolectric.buildService(SollavoFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) ApplicationProvider.<Context>getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted for the message.
        assertEquals(1, shown.size());
        // getSavedIntent gives the intent the notification's PendingIntent starts: SplashActivity,
        // with the data as JSON in NOTIFICATION_PARAMS.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        JSONObject link = new JSONObject(tap.getStringExtra(SplashActivity.NOTIFICATION_PARAMS));
        assertEquals("chart", link.getString("page"));
        assertEquals("5001", link.getString("station"));

        // the tap starts the app, which opens the linked page
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // The splash screen shows a dialog before it finishes, and its positive button is clicked
        // to go on.
        StationServerRule.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_positive).performClick();
        StationServerRule.await(splash::isFinishing);
        // The intent splash started next is used to build the main tabs activity, which must in
        // turn start ChartActivity, the page named in the message.
        Intent main = shadowOf(splash).getNextStartedActivity();
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class, main).setup().get();
        assertEquals(ChartActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nestedMessageWhileTheAppIsOnScreenIsOnlyCounted() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Listing the app's own process as IMPORTANCE_FOREGROUND makes the app count as on screen
        // for the messaging service.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(app));
        int before = station.server().getEvents().size();
        Bundle data = new Bundle();
        // The message key holds a JSON string with a msgID, title and text.
        data.putString("message", new JSONObject().put("msgID", "m-1").put("title", "Storm warning").put("text", "Harbour closed").toString());
        Robolectric.buildService(SollavoFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        StationServerRule.await(() -> station.server().getEvents().size() > before);
        JSONObject event = station.server().getEvents().get(before);
        // The first new event must be pushId, carrying the message's msgID in its details.
        assertEquals("pushId", event.getJSONObject("args").getString("event"));
        assertEquals("m-1", event.getJSONObject("args").getJSONObject("details").getString("msgID"));
        // No notification is posted while the app is on screen.
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void pushRegistrationSendsTheTokenToTheServer() throws Exception {
        // a token the server could not take is sent again
        station.stop();
        // With the server stopped, the send must fail and log token failed sent, which ShadowLog
        // captures.
        FirebasePushRegistrar.getInstance().sendTokenToServer("device-token-1");
        StationServerRule.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("token failed sent")));
        station.restart();
        int before = station.server().getEvents().size();
        // The same token is sent again once the server is back up.
        FirebasePushRegistrar.getInstance().sendTokenToServer("device-token-1");
        StationServerRule.await(() -> station.server().getEvents().size() > before);
        JSONObject event = station.server().getEvents().get(before);
        assertEquals("registerPush", event.getString("type"));
        assertEquals("device-token-1", event.getJSONObject("args").getString("token"));
        // The registerPush event must carry the token and enabled set to true.
        assertTrue(event.getJSONObject("args").getBoolean("enabled"));
    }
}
