/*
 * Parses the client's feature JSON on top of the station page features that the superclass reads.
 * setJSONObject builds three nested views (the ads, the Firebase keys and the ExoPlayer buffer
 * settings), each only when its key holds an object. The flag getters instead read the kept JSON
 * on every call. Model's JSON constructor calls setJSONObject, so these fields are filled while
 * the superclass constructor is still running.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.push.FirebaseKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's features: the page features of its stations and the app's own settings.
 */
public class ClientFeaturesModel extends PageFeatureModel {

    public static final Parcelable.Creator<ClientFeaturesModel> CREATOR = new Parcelable.Creator<ClientFeaturesModel>() {
        @Override
        public ClientFeaturesModel createFromParcel(Parcel parcel) {
            return new ClientFeaturesModel(parcel);
        }

        @Override
        public ClientFeaturesModel[] newArray(int size) {
            return new ClientFeaturesModel[size];
        }
    };

    private static final String ADS_KEY = "ads";
    private static final String FIREBASE_KEY = "firebase";
    private static final String EXOPLAYER_KEY = "exoplayerSettings";
    private static final String AUDIO_SDK_AVAILABLE_KEY = "audioSdkAvailable";
    private static final String AUDIO_SDK_KEY_KEY = "audioSdkKey";
    private static final String EXCLUDE_HTTP2_KEY = "excludeHttp2";
    private static final String TRITON_KEY = "tritonSupported";
    private static final String ON_DEMAND_ONLY_KEY = "onDemandOnly";
    private static final String DOWNLOADS_KEY = "downloadsEnabled";
    private static final String VOICE_KEY = "voiceEnabled";
    private static final String SC_IN_WEB_VIEW_KEY = "scInWebView";
    private static final String PLAYER_ITEMS_KEY = "playerItemsAvailable";
    private static final String SUBSCRIBED_KEY = "subscribed";
    private static final String SEND_LOGS_KEY = "sendLogs";

    /**
     * ExoPlayer's buffer settings; a value of 0 or less is unset.
     */
    public static class ExoplayerSettings {

        /**
         * The nested JSON object itself; each getter looks its key up again on every call.
         */
        private final JSONObject json;

        /**
         * Package-private, so only code in this package, such as setJSONObject below, builds one.
         */
        ExoplayerSettings(JSONObject json) {
            this.json = json;
        }

        /**
         * optInt gives 0 for a missing or non-numeric key, so an absent setting reads as unset;
         * the getters below behave the same.
         */
        public int getExoMinBufferMs() {
            return json.optInt("minBufferMs");
        }

        public int getExoMaxBufferMs() {
            return json.optInt("maxBufferMs");
        }

        public int getExoBufferForPlaybackMs() {
            return json.optInt("bufferForPlaybackMs");
        }

        public int getExoBufferForPlaybackAfterRebufferMs() {
            return json.optInt("bufferForPlaybackAfterRebufferMs");
        }

        public int getExoIndividualAllocationSize() {
            return json.optInt("individualAllocationSize");
        }

        public int getExoInitialAllocationCount() {
            return json.optInt("initialAllocationCount");
        }
    }

    /**
     * These fields carry no initializers: an initializer would run after the superclass
     * constructor and overwrite what setJSONObject stored during it.
     */
    private AdsModel featureAds;
    private FirebaseKeys firebaseKeys;
    private ExoplayerSettings exoplayerSettings;

    public ClientFeaturesModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected ClientFeaturesModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        // Runs first, so the superclass keeps this JSON and parses its own keys before the nested
        // parts below are built.
        super.setJSONObject(json);
        JSONObject ads = json.optJSONObject(ADS_KEY);
        // A missing key or a non-object value gives null, never an empty model; the same holds for
        // firebase and exoplayerSettings.
        featureAds = ads != null ? new AdsModel(ads) : null;
        JSONObject firebase = json.optJSONObject(FIREBASE_KEY);
        firebaseKeys = firebase != null ? new FirebaseKeys(firebase) : null;
        if (firebaseKeys != null) {
            // Copies this model's push sender id into the new keys; skipped when there is no
            // Firebase object.
            firebaseKeys.setPushSenderId(getPushSenderId());
        }
        JSONObject exoplayer = json.optJSONObject(EXOPLAYER_KEY);
        exoplayerSettings = exoplayer != null ? new ExoplayerSettings(exoplayer) : null;
    }

    /** Null without ads. */
    public AdsModel getFeatureAds() {
        return featureAds;
    }

    /** Null when the client has no Firebase app. */
    public FirebaseKeys getFirebaseKeys() {
        return firebaseKeys;
    }

    /** Null when ExoPlayer keeps its own buffer settings. */
    public ExoplayerSettings getExoplayerSettings() {
        return exoplayerSettings;
    }

    public boolean isAudioSDKAvailable() {
        // Reads the kept JSON at call time; a missing or non-boolean value gives false, as it does
        // for the other flags below.
        return _json.optBoolean(AUDIO_SDK_AVAILABLE_KEY, false);
    }

    public String getAudioSdkKey() {
        // optString without a default gives an empty string, not null, when the key is missing.
        return _json.optString(AUDIO_SDK_KEY_KEY);
    }

    /** True: streams are fetched over HTTP/1.1 only. */
    public boolean isExcludeHttp2() {
        return _json.optBoolean(EXCLUDE_HTTP2_KEY, false);
    }

    public boolean isTritonSupported() {
        return _json.optBoolean(TRITON_KEY, false);
    }

    public boolean isOnDemandOnly() {
        return _json.optBoolean(ON_DEMAND_ONLY_KEY, false);
    }

    public boolean isDownloadsEnabled(boolean defaultValue) {
        // The caller picks the answer for a missing key, e.g. isDownloadsEnabled(true) is true on
        // a JSON without downloadsEnabled.
        return _json.optBoolean(DOWNLOADS_KEY, defaultValue);
    }

    public boolean isVoiceEnabled() {
        return _json.optBoolean(VOICE_KEY, false);
    }

    public boolean isSCInWebView() {
        return _json.optBoolean(SC_IN_WEB_VIEW_KEY, false);
    }

    public boolean isPlayerItemsAvailable() {
        return _json.optBoolean(PLAYER_ITEMS_KEY, false);
    }

    /** The server's own record of a subscription. */
    public boolean isSubscribed() {
        return _json.optBoolean(SUBSCRIBED_KEY, false);
    }

    public boolean shouldSendLogs() {
        return _json.optBoolean(SEND_LOGS_KEY, false);
    }
}
