/*
 * Sets up the default Firebase app from stored keys and keeps the server's copy of the push token
 * current. configureFirebase takes keys from client features, else from preferences, and passes
 * them to initFirebaseApp when no Firebase app exists yet. Both init paths then enable messaging,
 * analytics and crash reporting and call requestToken, whose asynchronous result goes to
 * sendTokenToServer. The messaging service's onNewToken also calls sendTokenToServer, so the
 * registration id saved in preferences is the shared state both routes compare against.
 */
package com.sollavo.core.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PushRegistrationRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.List;

public class FirebasePushRegistrar {

	private static final String TAG = "FirebasePushRegistrar";
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static FirebasePushRegistrar instance;
	/**
	 * Reloaded from preferences on every sendTokenToServer call before the comparison.
	 */
	private String fcmToken;

	private FirebasePushRegistrar() {
	}

	/**
	 * App id, api key and database url must all be non-empty; keys built by the JSON constructor
	 * hold "" for missing entries, which fails this check.
	 */
	private boolean canInitFirebase(final FirebaseKeys keys) {
		return (!TextUtils.isEmpty(keys.getFirebaseAppId()))
				&& (!TextUtils.isEmpty(keys.getFirebaseApiKey()))
				&& (!TextUtils.isEmpty(keys.getDatabaseUrl()));
	}

	public static FirebasePushRegistrar getInstance() {
		if (instance == null) {
			instance = new FirebasePushRegistrar();
		}
		return instance;
	}

	/**
	 * Returns false when no keys are found or context is null, true at once when an app already
	 * exists, else the result of initFirebaseApp. When client features exist their keys are used
	 * even if null, and preferences are not tried.
	 */
	public boolean configureFirebase(final Context context) {
		FirebaseKeys firebaseKeys = null;
		final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
		if (clientFeatures != null) {
			firebaseKeys = clientFeatures.getFirebaseKeys();
			Log.d(TAG, "Get Firebase keys from ClientFeatures");
		} else {
			firebaseKeys = PreferenceSettings.getInstance().getFirebaseKeys();
			Log.d(TAG, "Get Firebase keys from Preferences");
		}

		if (firebaseKeys != null && context != null) {

			if (!isInitialized(context)) {
				return initFirebaseApp(context, firebaseKeys);
			} else {
				return true;
			}

		} else {
			return false;
		}
	}

	public boolean initFirebaseApp(Context context, FirebaseKeys firebaseKeys) {

		// Only the path with no existing apps can set this to false; with an app already present
		// the method returns true.
		boolean isInitializationSuccessful = true;

		List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);

		if (firebaseApps.size() == 0) {
			if (canInitFirebase(firebaseKeys)) {

				FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
						.setProjectId("your-firebase-project-id")
						.setApiKey(firebaseKeys.getFirebaseApiKey())
						.setApplicationId(firebaseKeys.getFirebaseAppId())
						.setDatabaseUrl(firebaseKeys.getDatabaseUrl());
				// Tracking and sender ids are optional and set only when non-null.
				if (firebaseKeys.getGaTrackID() != null) {
					builder.setGaTrackingId(firebaseKeys.getGaTrackID());
				}
				if (firebaseKeys.getPushSenderId() != null) {
					builder.setGcmSenderId(firebaseKeys.getPushSenderId());
				}

				FirebaseOptions options = builder.build();
				// A failed initializeApp is only logged; the getInstance check below decides the
				// result.
				try {
					FirebaseApp.initializeApp(context, options);
				} catch (Exception e) {
					Log.e("FIREBASE", "CANNOT INITIALIZE AN APP", e);
				}

				if (FirebaseApp.getInstance() != null) {

					Log.d(TAG,
							"Firebase successful initialized");
					FirebaseMessaging.getInstance().setAutoInitEnabled(true);

					FirebaseAnalytics
							.getInstance(context)
							.setAnalyticsCollectionEnabled(true);
					FirebaseCrashlytics
							.getInstance()
							.setCrashlyticsCollectionEnabled(true);
					Log.d("FirebaseRegistrar",
							"Messaging and Crashlytics are ENABLED. Sending unsent reports");
					FirebaseCrashlytics.getInstance().sendUnsentReports();

					requestToken();
				} else {
					isInitializationSuccessful = false;
				}
			} else {
				isInitializationSuccessful = false;
			}
		} else {
			// Even with an existing app the same services are enabled again and a token is
			// requested, so repeated calls repeat the token check.
			Log.d(TAG,
					"Firebase app already exists. No need to re-init it");
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			FirebaseAnalytics.getInstance(context)
					.setAnalyticsCollectionEnabled(true);
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(
					true);
			Log.d("FirebaseRegistrar",
					"Messaging and Crashlytics are ENABLED. Sending unsent reports");
			FirebaseCrashlytics.getInstance().sendUnsentReports();
			requestToken();

		}
		return isInitializationSuccessful;
	}

	public boolean isInitialized(Context ctx) {
		List<FirebaseApp> apps = FirebaseApp.getApps(ctx);
		return apps.size() != 0;
	}

	/**
	 * Returns before the token arrives; a failed task is dropped without retry, and a successful
	 * one goes to sendTokenToServer.
	 */
	public void requestToken() {
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}
						String token = task.getResult();
						sendTokenToServer(token);
					}
				});
	}

	/**
	 * Sends only when the token differs from the stored one. The new token is saved once the
	 * server has it, so after a failed request a later call with the same token sends again.
	 */
	public void sendTokenToServer(String token) {

		fcmToken = PreferenceSettings.getInstance().getPrefRegId();
		// TextUtils.equals treats two nulls as equal, so a null stored id and a null token skip
		// the request; stored "abc" and new "abc" skip it too.
		final boolean isTokenEqual = TextUtils.equals(fcmToken, token);
		if (!isTokenEqual) {
			new PushRegistrationRequest(token, true)
					.send(new ModelRequest.ResponseHandler() {
						@Override
						public void onFailure(ModelRequest request,
								Throwable error, String jsonSourceString) {
							Logger.logD("FirebasePush: Firebase registration token failed sent to server");
						}

						@Override
						public void onSuccess(ModelRequest request, Model model) {
							Logger.logD("FirebasePush: Firebase registration token successfully sent to server");
							PreferenceSettings.getInstance().savePrefRegId(token);
						}

					});
		} else {
			Logger.logD("Token is the same. Skip send token request...");
		}
	}
}
