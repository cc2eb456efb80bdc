/*
 * Receives Firebase messages, decides whether a notification may be shown, and builds one that
 * opens the splash screen with deep-link data, or the store page when an update is flagged.
 * onMessageReceived passes the notification text and data map to sendNotification, which checks
 * the server and user push switches. A data entry named message is parsed as JSON by
 * handleContent, which skips repeated message ids and stays silent while the app is in front or
 * playing; otherwise the data map itself becomes the deep link. Both routes meet in
 * configureNotificationParams and showPushNotification. onNewToken forwards tokens to the
 * registrar, and onCreate clears campaign notifications when the user has turned push off.
 */
package com.sollavo.core.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.audiomonster.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SollavoFirebaseMessagingService extends FirebaseMessagingService {
	public static final String TAG = "FirebaseMessaging";

	/**
	 * Read both from the data map and from the JSON of a message entry, with different parsing on
	 * each route.
	 */
	private static final String UPDATE_APP_KEY = "new_version_available";
	/**
	 * The same id names the channel created in initChannels and the one the builder posts to, so
	 * both uses must match for notifications to appear on Android 8 and later.
	 */
	private static final String CHANNEL_ID = "push_notification_channel";

	private void configureNotificationParams(final String title,
			final String messageBody, final JSONObject deeplinkObject,
			boolean isUpdateAvailable) {

		// Always a one-element list here, so showPushNotification takes its single-intent branch.
		final List<Intent> intents = new ArrayList<>();
		final Intent intent = new Intent(this, SplashActivity.class);
		// The splash activity gets the deep link as a JSON string under this extra; CLEAR_TOP
		// brings an existing splash forward and closes activities above it.
		intent.putExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS",
				deeplinkObject.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intents.add(intent);
		showPushNotification(intent, intents, title, messageBody,
				isUpdateAvailable);
	}

	/**
	 * optString yields "" for missing entries, so on this route every setter receives a non-null
	 * string.
	 */
	private JSONObject generateDeepObject(JSONObject data) throws JSONException {

		DeepLinkParams deepLinkParams = new DeepLinkParams();
		deepLinkParams.setPage(data.optString("page"));
		deepLinkParams.setWebLink(data.optString("link"));

		deepLinkParams.setClickUrl(data.optString("clickurl"));
		deepLinkParams.setShowId(data.optString("showid"));
		deepLinkParams.setStationId(data.optString("station"));
		deepLinkParams.setSource(data.optString("source"));

		return getDeepLinkObject(deepLinkParams);
	}

	private JSONObject getDeepLinkObject(DeepLinkParams deepLinkParams)
			throws JSONException {
		// Page and station are put without a check, so an empty value is kept in the JSON as "".
		JSONObject deeplinkObject = new JSONObject();
		deeplinkObject.put("page", deepLinkParams.getPage());
		deeplinkObject.put("station", deepLinkParams.getStationId());

		// Optional keys are written only when non-empty; for example link "" and showid "42" leave
		// only showid among these four.
		if (!TextUtils.isEmpty(deepLinkParams.getWebLink())) {
			deeplinkObject.put("link", deepLinkParams.getWebLink());
		}
		if (!TextUtils.isEmpty(deepLinkParams.getClickUrl())) {
			deeplinkObject.put("clickurl", deepLinkParams.getClickUrl());
		}
		if (!TextUtils.isEmpty(deepLinkParams.getShowId())) {
			deeplinkObject.put("showid", deepLinkParams.getShowId());
		}
		if (!TextUtils.isEmpty(deepLinkParams.getSource())) {
			deeplinkObject.put("source", deepLinkParams.getSource());
		}
		return deeplinkObject;
	}

	private void handleContent(String contents) {

		try {
			JSONObject obj = new JSONObject(contents);
			final String msgId = obj.optString("msgID");
			final String topicId = obj.optString("topicID");
			final String title = obj.optString("title");
			final String text = obj.optString("text");
			// optBoolean also accepts the strings "true" and "false"; any other value falls back
			// to false.
			boolean isUpdateAvailable = obj.optBoolean(UPDATE_APP_KEY, false);
			String lastMessageId = PushUtils.getLastMessageId(this);

			if (!lastMessageId.equals(msgId)) {

				// When the app is in the foreground or playing, a push-id event with value 1 is
				// recorded for this message and no notification is shown.
				if (shouldNotShowNotification(this)) {
					Log.d(TAG, "GCM message ignored");
					RecordEventRequest pushIdRequest = RecordEventRequest
							.newPushIdRequest(msgId, 1);
					pushIdRequest.send();
				} else {
					final JSONObject deeplinkObject = generateDeepObject(obj);
					configureNotificationParams(title, text, deeplinkObject,
							isUpdateAvailable);
				}
				// Stored only once the message is handled. If parsing fails earlier, the id is
				// not saved, so a redelivery is tried again.
				PushUtils.setLastMessageId(this, msgId);

			} else {
				Log.d(TAG, "Message repeat of: " + lastMessageId);
			}
		} catch (Exception e) {
			// Any exception ends handling with only a log line and no notification.
			Log.d(TAG, "EX: " + e);
		}
	}

	private void initChannels(Context context) {
		// Channels exist only from Android 8; on older releases NotificationCompat ignores the
		// channel id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Runs before every notification; creating a channel with an existing id does not reset
		// its importance, so user changes to the channel persist.
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				"Push messages notification", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription("Notification displays, when push comes");
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
		}

	}

	/**
	 * Builds a store-page intent for this package: if the app com.android.vending handles the
	 * market URI, the intent is pinned to its activity with new-task flags; otherwise it falls
	 * back to the web page for the same package id.
	 */
	private Intent openAppRating() {
		String packageName = getPackageName();
		String url = "market://details?id=" + packageName;
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		boolean findMarket = false;

		PackageManager pm = getPackageManager();
		List<ResolveInfo> otherApps = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo otherApp : otherApps) {
			if (otherApp.activityInfo.applicationInfo.packageName
					.equals("com.android.vending")) {
				final ActivityInfo otherAppActivity = otherApp.activityInfo;
				final ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setComponent(componentName);
				findMarket = true;
				break;
			}
		}
		if (!findMarket) {
			String googleAppsLink = "https://play.google.com/store/apps/details?id="
					+ packageName;
			return new Intent(Intent.ACTION_VIEW, Uri.parse(googleAppsLink));
		} else {
			return intent;
		}
	}

	private void removePush() {
		// Runs 500 ms later on a Handler bound to the calling thread's looper, here the one
		// onCreate runs on.
		new Handler().postDelayed(() -> {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// getActiveNotifications needs API 23, so older releases cancel every notification of
			// this app instead of only those whose tag contains the campaign key.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				for (final StatusBarNotification activeNotification : notificationManager
						.getActiveNotifications()) {
					if (activeNotification != null
							&& !TextUtils.isEmpty(activeNotification.getTag())
							&& activeNotification.getTag().contains(
									"campaign_collapse_key_")) {
						Logger.logD("FirebaseMessaging: Found firebase push. remove it.");
						notificationManager.cancel(activeNotification.getTag(),
								activeNotification.getId());
					}
				}
			} else {
				notificationManager.cancelAll();
			}
		}, 500);
	}

	private void sendNotification(final String messageBody,
			final String title, final Map<String, String> data) {
		try {

			PageFeatureModel clientFeatures = SollavoDataStore.getInstance()
					.getClientFeatures();

			// Push is on only when the user setting allows it and client features are either
			// missing or also allow it; for example, null features with the setting on gives true.
			boolean isPushEnabled = (clientFeatures == null
					|| clientFeatures.isPushEnabled())
					&& PreferenceSettings.getInstance().isPushEnabled();

			if (isPushEnabled) {
				Log.d(TAG, "push enabled= true");
				String pushTitle = title;
				String pushBody = messageBody;
				// Title falls back to the app name and body to ""; with no notification payload
				// both arrive as "" and are kept.
				if (pushTitle == null) {
					pushTitle = getResources().getString(R.string.app_name);
				}
				if (pushBody == null) {
					pushBody = "";
				}
				// A message entry switches to the JSON route, where title and text come from that
				// JSON and the notification text is unused.
				String messageContent = data.get("message");
				if (messageContent == null) {
					String updateAvailable = null;
					boolean isUpdateAvailable;
					// Compared in lower case, so "True" and "1" count as an update and "yes" does
					// not.
					if (!TextUtils.isEmpty(data.get(UPDATE_APP_KEY))) {
						updateAvailable = data.get(UPDATE_APP_KEY)
								.toLowerCase();
					}
					isUpdateAvailable = (TextUtils.equals("true",
							updateAvailable))
							|| (TextUtils.equals("1", updateAvailable));
					Log.d(TAG, "sendNotification. Configure Notification notification");
					JSONObject deeplinkObject = generateDeepObject(data);

					configureNotificationParams(pushTitle, pushBody, deeplinkObject,
							isUpdateAvailable);

				} else {
					Log.d(TAG, "sendNotification. Handle content: " + messageContent);
					handleContent(messageContent);
				}
			} else {
				Log.d(TAG, "push enabled= false");
				Log.d(TAG, "User is null");
			}

		} catch (JSONException e) {
			// JSON errors while building the deep link are logged and no notification is shown.
			Log.e(TAG, "Error during parsing the FCM params", e);
		}
	}

	private boolean shouldNotShowNotification(Context context) {
		// A missing playback service counts as not playing; either playback or a foreground app
		// suppresses the notification.
		boolean isPlaying = PlaybackService.getInstance() != null
				&& PlaybackService.getInstance().isPlaying();
		boolean isAppInForeground = GcmRegisterUtils.checkAppInForeground(context);
		Log.d(TAG, "isPlaying = " + isPlaying
				+ ". Is app in foreground  - " + isAppInForeground);
		return isAppInForeground || isPlaying;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs whenever the service is created; with push turned off and the app in the background
		// it schedules removal of campaign notifications.
		if (!PreferenceSettings.getInstance().isPushEnabled()) {
			Logger.logD("FirebaseMessaging: Push notification received, but push disabled in the app settings. Remove push");
			if (!GcmRegisterUtils.checkAppInForeground(SollavoFirebaseMessagingService.this)) {
				removePush();
			}
		}
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
		// Counted for every message, before the FCM check, so messages ignored below are still
		// reported.
		AnalyticsHelper.pushReceived();

		if (PreferenceSettings.getInstance().isFCM()) {
			if (remoteMessage == null) {
				Log.e(TAG,
						"onMessageReceived. RemoteMessage came as null");
				return;
			}
			String messageBody = remoteMessage.getNotification() != null ? remoteMessage
					.getNotification().getBody() : "";
			String title = remoteMessage.getNotification() != null ? remoteMessage
					.getNotification().getTitle() : "";

			Log.d(TAG, "onMessageReceived. Prepare to send notification");
			sendNotification(messageBody, title, remoteMessage.getData());
		} else {
			Log.e(TAG, "FCM. onMessageReceived. FCM is off. GCM is default handler");
		}
	}

	@Override
	public void onNewToken(@NonNull String token) {
		super.onNewToken(token);
		Logger.logD("FirebaseMessaging: OnNewToken()");
		// The registrar compares this with the stored id and sends only a changed token.
		FirebasePushRegistrar.getInstance().sendTokenToServer(token);
	}

	public void showPushNotification(Intent intent, final List<Intent> intents,
			final String title, final String messageBody, boolean isUpdateAvailable) {
		int flags;
		// FLAG_IMMUTABLE exists from API 23, so older releases use FLAG_UPDATE_CURRENT alone;
		// UPDATE_CURRENT replaces the extras of an earlier pending intent with request code 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags = PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_IMMUTABLE;
		} else {
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
		}
		PendingIntent pendingIntent;
		if (intents.size() == 1) {
			if (!isUpdateAvailable) {
				pendingIntent = PendingIntent.getActivity(this, 0, intent,
						flags);
			} else {
				// With an update flagged, a tap opens the store page instead of the splash intent,
				// and the deep link goes unused.
				pendingIntent = PendingIntent.getActivity(this, 0,
						openAppRating(), flags);
			}
		} else {
			// Several intents become a back stack, with the last one shown on top.
			final Intent[] array = new Intent[intents.size()];
			for (int i = 0; i < intents.size(); i++) {
				array[i] = intents.get(i);
			}
			pendingIntent = PendingIntent.getActivities(this, 0, array, flags);
		}
		initChannels(this);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, CHANNEL_ID);
		builder.setSmallIcon(com.bralevio.v2.rc.R.drawable.ic_notification)
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(),
								com.bralevio.v2.rc.R.drawable.ic_launcher))
				.setDefaults(NotificationCompat.DEFAULT_SOUND).setContentTitle(title)
				.setContentText(messageBody).setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A fixed id of 0 means each new notification replaces the one still shown.
		notificationManager.notify(0, builder.build());
	}

	/**
	 * Map.get gives null for missing keys, and a null put removes the key, so on this route a
	 * missing page or station is absent from the JSON.
	 */
	private JSONObject generateDeepObject(Map<String, String> dataMap)
			throws JSONException {
		DeepLinkParams deepLinkParams = new DeepLinkParams();
		deepLinkParams.setPage(dataMap.get("page"));
		deepLinkParams.setWebLink(dataMap.get("link"));

		deepLinkParams.setClickUrl(dataMap.get("clickurl"));
		deepLinkParams.setShowId(dataMap.get("showid"));
		deepLinkParams.setStationId(dataMap.get("station"));
		deepLinkParams.setSource(dataMap.get("source"));

		return getDeepLinkObject(deepLinkParams);
	}

	/**
	 * Holder for the six deep-link fields, filled by either generateDeepObject and read once by
	 * getDeepLinkObject.
	 */
	private class DeepLinkParams {

		String page;
		String webLink;
		String clickUrl;
		String showId;
		String stationId;
		String source;

		public String getClickUrl() {
			return clickUrl;
		}

		public String getPage() {
			return page;
		}

		public String getShowId() {
			return showId;
		}

		public String getSource() {
			return source;
		}

		public String getStationId() {
			return stationId;
		}

		public String getWebLink() {
			return webLink;
		}

		public void setClickUrl(String clickUrl) {
			this.clickUrl = clickUrl;
		}

		public void setPage(String page) {
			this.page = page;
		}

		public void setShowId(String showId) {
			this.showId = showId;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setStationId(String stationId) {
			this.stationId = stationId;
		}

		public void setWebLink(String webLink) {
			this.webLink = webLink;
		}
	}

}
