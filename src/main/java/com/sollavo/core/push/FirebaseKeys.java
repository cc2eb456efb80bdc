/*
 * Holds the Firebase settings for one app, filled through setters or read from a JSON object, and
 * written back out as JSON by toString. The JSON constructor and toString use the same key
 * constants, so toString output fed back through new JSONObject restores the api key, app id and
 * database url.
 */
package com.sollavo.core.push;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseKeys {

	private static final String FIREBASE_API_KEY = "firebase_api_key";
	private static final String FIREBASE_APP_ID_KEY = "firebase_app_id";
	private static final String FIREBASE_APP_DB_URL = "firebase_app_db_url";
	private static final String FIREBASE_PUSH_SENDER = "firebase_pus_sender";
	private String databaseUrl;
	private String applicationId;
	private String apiKey;
	private String gaTrackID;
	private String pushSenderId;

	public String getDatabaseUrl() {
		return databaseUrl;
	}

	public String getFirebaseApiKey() {
		return apiKey;
	}

	public String getFirebaseAppId() {
		return applicationId;
	}

	public String getGaTrackID() {
		return gaTrackID;
	}

	public String getPushSenderId() {

		return pushSenderId;
	}

	public void setDatabaseUrl(String databaseUrl) {
		this.databaseUrl = databaseUrl;
	}

	public void setFirebaseApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setFirebaseAppId(String appKey) {
		this.applicationId = appKey;

	}

	public void setGaTrackID(String gaTrackID) {
		this.gaTrackID = gaTrackID;
	}

	public void setPushSenderId(String pushSenderId) {
		this.pushSenderId = pushSenderId;
	}

	@NonNull
	@Override
	public String toString() {

		// Stays "" unless both api key and app id are non-empty, so callers get no partial JSON;
		// the tracking id is never written.
		String result = "";
		try {
			JSONObject obj = new JSONObject();
			if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(applicationId)) {

				obj.put(FIREBASE_API_KEY, apiKey);
				obj.put(FIREBASE_APP_ID_KEY, applicationId);
				// org.json removes a key whose value is null, so a null database url or sender id
				// leaves that key out.
				obj.put(FIREBASE_APP_DB_URL, databaseUrl);
				obj.put(FIREBASE_PUSH_SENDER, pushSenderId);
				result = obj.toString();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public FirebaseKeys() {
	}

	/**
	 * optString gives "" for a missing key, so these three fields are non-null afterwards; sender
	 * and tracking id are not read and stay null.
	 */
	public FirebaseKeys(JSONObject obj) {
		setFirebaseApiKey(obj.optString(FIREBASE_API_KEY));
		setFirebaseAppId(obj.optString(FIREBASE_APP_ID_KEY));
		setDatabaseUrl(obj.optString(FIREBASE_APP_DB_URL));
	}
}
