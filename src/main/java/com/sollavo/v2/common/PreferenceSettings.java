/*
 * Reads and writes the app's settings and small state in one private SharedPreferences file,
 * reached through the application context. The singleton keeps no values of its own, so every
 * getter goes back to the file and returns a fixed default when a key is absent. Entries that
 * belong to one item (a list, or a show's stream URL) use a key prefix followed by that ID. Recent
 * items and favourites are stored as JSON array text: readArray turns missing or unreadable text
 * into an empty array, and arrayObject accepts items stored either as objects or as object text.
 * The two recent-post methods are synchronized so that a read-modify-write of that list does not
 * interleave with another read or write of it.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.text.TextUtils;

import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.push.FirebaseKeys;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored settings and small state (recent items, playback positions, subscription and
 * push data, alarms, rating), kept in one private SharedPreferences file.
 */
public class PreferenceSettings {

    /**
     * Every key below lives in this one file, so a different name here would start the app from
     * empty settings.
     */
    private static final String PREFS_NAME = "sollavo_settings";

    private static final String DARK_MODE_KEY = "dark_mode";
    private static final String EXPANDED_BROWSE_KEY = "expanded_browse";
    private static final String OPENED_FROM_NOTIFICATION_KEY = "opened_from_notification";

    private static final String USER_NAME_KEY = "chat_user_name";
    private static final String USER_LOGO_KEY = "chat_user_logo";

    private static final String RECENT_LIST_KEY = "recent_list";
    private static final String FAVORITE_STATIONS_KEY = "favorite_stations";
    private static final String RECENT_POSTS_KEY = "recent_posts";
    private static final String LAST_SELECTED_SOURCES_KEY = "last_selected_sources";
    /** Followed by the list ID. */
    private static final String ITEMS_COUNT_KEY = "items_count_";

    private static final String LAST_PLAYED_SHOW_KEY = "last_played_show";
    /** Followed by the stream URL. */
    private static final String SHOW_POSITION_KEY = "show_position_";
    /** Followed by the stream URL. */
    private static final String SHOW_DURATION_KEY = "show_duration_";
    /** Followed by the stream URL. */
    private static final String SHOW_FINISHED_KEY = "show_finished_";
    private static final String SPEED_POSITION_KEY = "speed_position";
    private static final String SWITCH_TYPE_KEY = "switch_type";
    /**
     * Not a preferences key: it begins the names of the image files that showBitmapFile places in
     * the app's files directory.
     */
    private static final String SHOW_BITMAP_FILE_PREFIX = "show_bitmap_";

    private static final String SUBS_TOKEN_KEY = "subs_token";
    private static final String SUBSCRIPTION_VALID_KEY = "subscription_valid";
    private static final String DIALOG_FIRING_TIME_KEY = "dialog_firing_time";
    private static final String ERROR_DIALOG_ATTEMPTS_KEY = "error_dialog_attempts";
    private static final String ERROR_DIALOG_TIME_KEY = "error_dialog_time";
    private static final String INVALID_TOKEN_DIALOG_TIME_KEY = "invalid_token_dialog_time";

    private static final String PREF_REG_ID_KEY = "push_registration_id";
    private static final String FIREBASE_KEYS_KEY = "firebase_keys";
    private static final String PUSH_ENABLED_KEY = "push_enabled";
    private static final String FCM_KEY = "fcm";

    private static final String ALARM_VOLUME_KEY = "alarm_volume";
    private static final String ALARMS_STATION_KEY = "alarms_station";
    private static final String ALARM_EXISTS_KEY = "alarm_exists";
    private static final String SCHEDULER_TIME_KEY = "scheduler_time";

    private static final String RATING_SETTINGS_KEY = "rating_settings";

    /**
     * A recent or favourite item whose type field equals "list" is read as a ListModel.
     */
    private static final String TYPE_KEY = "type";
    private static final String LIST_TYPE = "list";
    /**
     * The new post takes one place, so at most 49 older posts are kept beside it.
     */
    private static final int MAX_RECENT_POSTS = 50;

    private static PreferenceSettings instance;

    /**
     * Synchronized so that two threads calling first at the same moment cannot each create an
     * instance.
     */
    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    private PreferenceSettings() {
    }

    private SharedPreferences prefs() {
        // Android returns the same SharedPreferences object for a name within a process, so
        // looking it up on each call is cheap and each call sees the others' writes.
        return SollavoApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor edit() {
        // Each setter takes a fresh editor and ends with apply, which updates memory at once and
        // writes to disk in the background, so callers are never told of a failed write.
        return prefs().edit();
    }

    // UI

    public boolean isDarkMode() {
        // Missing keys read as false, so a fresh install starts with dark mode and expanded browse
        // both off.
        return prefs().getBoolean(DARK_MODE_KEY, false);
    }

    public boolean isExpandedBrowse() {
        return prefs().getBoolean(EXPANDED_BROWSE_KEY, false);
    }

    public boolean getOpenedFromNotification() {
        return prefs().getBoolean(OPENED_FROM_NOTIFICATION_KEY, false);
    }

    public void setOpenedFromNotification(boolean opened) {
        edit().putBoolean(OPENED_FROM_NOTIFICATION_KEY, opened).apply();
    }

    // Chat

    public String getUserName() {
        // Null until a name has been set.
        return prefs().getString(USER_NAME_KEY, null);
    }

    public void setUserName(String userName) {
        edit().putString(USER_NAME_KEY, userName).apply();
    }

    public String getUserLogo() {
        return prefs().getString(USER_LOGO_KEY, null);
    }

    public void setUserLogo(String userLogo) {
        edit().putString(USER_LOGO_KEY, userLogo).apply();
    }

    // Recent items and favourites

    /**
     * The recently played stations and lists; empty when there are none.
     */
    public List<Model> readRecentList() {
        return readListModels(RECENT_LIST_KEY);
    }

    /**
     * The favourite stations and lists; empty when there are none.
     */
    public List<Model> getStationsFromFavorites() {
        return readListModels(FAVORITE_STATIONS_KEY);
    }

    /**
     * Items typed "list" become ListModels, all others ListStationModels. Unreadable items are
     * skipped.
     */
    private List<Model> readListModels(String key) {
        List<Model> models = new ArrayList<>();
        // An empty or unreadable stored array makes this loop run zero times, which gives an empty
        // list.
        JSONArray array = readArray(key);
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = arrayObject(array, i);
                if (LIST_TYPE.equals(object.optString(TYPE_KEY))) {
                    models.add(new ListModel(object));
                } else {
                    models.add(new ListStationModel(object));
                }
            } catch (JSONException e) {
                // An item whose text is not a JSON object is logged and skipped; the other items
                // keep their stored order.
                Logger.logE("PreferenceSettings: bad item " + i + " in " + key, e);
            }
        }
        return models;
    }

    /**
     * The recently opened posts, newest first.
     */
    public synchronized List<PostModel> getRecentPosts() {
        List<PostModel> posts = new ArrayList<>();
        // The list is newest first only because writePostToRecentList stores it in that order;
        // nothing is sorted here.
        JSONArray array = readArray(RECENT_POSTS_KEY);
        for (int i = 0; i < array.length(); i++) {
            try {
                posts.add(new PostModel(arrayObject(array, i)));
            } catch (JSONException e) {
                Logger.logE("PreferenceSettings: bad recent post " + i, e);
            }
        }
        return posts;
    }

    /**
     * Puts the post first in the recent posts, dropping an earlier entry of the same post (same
     * JSON, or same click URL and title), and keeps at most 50.
     */
    public synchronized void writePostToRecentList(PostModel post) {
        if (post == null) {
            return;
        }
        // The post is compared and stored as its toString text, which arrayObject later parses
        // back into an object.
        String postJson = post.toString();
        // A new array is built rather than edited in place: the new post goes first, then the
        // older posts in their stored order.
        JSONArray stored = new JSONArray();
        stored.put(postJson);
        for (PostModel old : getRecentPosts()) {
            // Example: with 50 stored posts and none matching, the new post and the first 49 old
            // ones are kept and the oldest is dropped; a matching old post that gets skipped
            // leaves room for one more older post.
            if (stored.length() >= MAX_RECENT_POSTS) {
                break;
            }
            if (isSamePost(post, postJson, old)) {
                continue;
            }
            stored.put(old.toString());
        }
        edit().putString(RECENT_POSTS_KEY, stored.toString()).apply();
    }

    private static boolean isSamePost(PostModel post, String postJson, PostModel other) {
        if (postJson.equals(other.toString())) {
            return true;
        }
        // A post without a click URL matches only by identical JSON, and two posts with the same
        // URL but different titles are both kept.
        return post.getClickURL() != null
                && TextUtils.equals(post.getClickURL(), other.getClickURL())
                && TextUtils.equals(post.getTitle(), other.getTitle());
    }

    public void setLastSelectedSources(String sources) {
        edit().putString(LAST_SELECTED_SOURCES_KEY, sources).apply();
    }

    public void storeItemsCount(String listId, String json) {
        // The JSON is stored as given, without parsing; a null listId gives the key
        // "items_count_null".
        edit().putString(ITEMS_COUNT_KEY + listId, json).apply();
    }

    /**
     * The JSON stored by storeItemsCount for the list, or null.
     */
    public String restoreItemsCount(String listId) {
        return prefs().getString(ITEMS_COUNT_KEY + listId, null);
    }

    // Playback

    /**
     * The stored on-demand-only show, or null when there is none or it cannot be read.
     */
    public PodcastOnlyModel getLastPlayedShow() {
        String json = prefs().getString(LAST_PLAYED_SHOW_KEY, null);
        // Empty text counts the same as no stored show.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new PodcastOnlyModel(new JSONObject(json));
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad last played show", e);
            return null;
        }
    }

    /**
     * A null show clears the stored one.
     */
    public void saveShow(PodcastOnlyModel show) {
        if (show == null) {
            edit().remove(LAST_PLAYED_SHOW_KEY).apply();
        } else {
            edit().putString(LAST_PLAYED_SHOW_KEY, show.toString()).apply();
        }
    }

    /**
     * The stored position in milliseconds of the show with this stream URL; 0 when none.
     */
    public int getShowPosition(String url) {
        // A null or empty URL has no key of its own, so reads give 0 and the writers below do
        // nothing.
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        return prefs().getInt(SHOW_POSITION_KEY + url, 0);
    }

    /**
     * Stores where the show stopped; a show with a stored position counts as not finished.
     */
    public void saveShowPosition(String url, int positionMs, int durationMs) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Position and duration go through one editor and one apply, so readers see both new
        // values together.
        edit().putInt(SHOW_POSITION_KEY + url, positionMs)
                .putInt(SHOW_DURATION_KEY + url, durationMs)
                .remove(SHOW_FINISHED_KEY + url)
                .apply();
    }

    public void removeShowPosition(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The finished flag is left in place, so a show can stay marked finished after its
        // position is removed.
        edit().remove(SHOW_POSITION_KEY + url).remove(SHOW_DURATION_KEY + url).apply();
    }

    public void setShowFinished(String url, boolean finished) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        edit().putBoolean(SHOW_FINISHED_KEY + url, finished).apply();
    }

    /** How next and previous move: through the schedule's shows, by default. */
    public ShowSwitcherAsync.SwitchType getSwitchType() {
        // The value is stored as the SwitchType's int key, and fromKey maps it back.
        return ShowSwitcherAsync.SwitchType.fromKey(prefs().getInt(SWITCH_TYPE_KEY, ShowSwitcherAsync.SwitchType.SHOWS.getKey()));
    }

    public void setSwitchType(ShowSwitcherAsync.SwitchType switchType) {
        edit().putInt(SWITCH_TYPE_KEY, switchType.getKey()).apply();
    }

    /** The chosen playback speed's place in the player's list of speeds; 3 is normal speed. */
    public int getSpeedPosition() {
        return prefs().getInt(SPEED_POSITION_KEY, 3);
    }

    public void setSpeedPosition(int position) {
        edit().putInt(SPEED_POSITION_KEY, position).apply();
    }

    /**
     * After removal the next read gives the default, 3, again.
     */
    public void clearSpeedPosition() {
        edit().remove(SPEED_POSITION_KEY).apply();
    }

    /**
     * The show image stored for key in the app's files, or null when there is none.
     */
    public Bitmap readShowBitmap(String key, boolean unused) {
        // The key goes through showBitmapFile, so the same key always names the same file.
        File file = showBitmapFile(key);
        if (!file.isFile()) {
            return null;
        }
        // BitmapFactory.decodeFile returns null when the file is not a decodable image.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private static File showBitmapFile(String key) {
        // String.valueOf turns a null key into "null" before hashing, and the hash may be
        // negative, giving names such as show_bitmap_-42.png.
        return new File(SollavoApplication.getAppContext().getFilesDir(),
                SHOW_BITMAP_FILE_PREFIX + String.valueOf(key).hashCode() + ".png");
    }

    // Subscription

    public String getSubsToken() {
        return prefs().getString(SUBS_TOKEN_KEY, null);
    }

    public void setSubsToken(String token) {
        edit().putString(SUBS_TOKEN_KEY, token).apply();
    }

    public void setSubscriptionValid(boolean valid) {
        edit().putBoolean(SUBSCRIPTION_VALID_KEY, valid).apply();
    }

    public boolean isSubscriptionValid() {
        return prefs().getBoolean(SUBSCRIPTION_VALID_KEY, false);
    }

    public long getDialogFiringTime() {
        // Reads 0 until a time has been stored.
        return prefs().getLong(DIALOG_FIRING_TIME_KEY, 0);
    }

    public void setDialogFiringTime(long time) {
        edit().putLong(DIALOG_FIRING_TIME_KEY, time).apply();
    }

    public int getErrorDialogAttempts() {
        return prefs().getInt(ERROR_DIALOG_ATTEMPTS_KEY, 0);
    }

    public void setErrorDialogAttempts(int attempts) {
        edit().putInt(ERROR_DIALOG_ATTEMPTS_KEY, attempts).apply();
    }

    public long getErrorDialogTime() {
        return prefs().getLong(ERROR_DIALOG_TIME_KEY, 0);
    }

    public void setErrorDialogTime(long time) {
        edit().putLong(ERROR_DIALOG_TIME_KEY, time).apply();
    }

    public long getInvalidTokenDialogTime() {
        return prefs().getLong(INVALID_TOKEN_DIALOG_TIME_KEY, 0);
    }

    public void setInvalidTokenDialogTime(long time) {
        edit().putLong(INVALID_TOKEN_DIALOG_TIME_KEY, time).apply();
    }

    // Push

    public String getPrefRegId() {
        return prefs().getString(PREF_REG_ID_KEY, null);
    }

    public void savePrefRegId(String regId) {
        edit().putString(PREF_REG_ID_KEY, regId).apply();
    }

    /**
     * The stored Firebase keys, or null when there are none or they cannot be read.
     */
    public FirebaseKeys getFirebaseKeys() {
        String json = prefs().getString(FIREBASE_KEYS_KEY, null);
        // Empty text counts the same as no stored keys.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new FirebaseKeys(new JSONObject(json));
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad Firebase keys", e);
            return null;
        }
    }

    /**
     * Null keys, or keys without an API key and app ID (an empty toString), clear the stored ones.
     */
    public void setFirebaseKeys(FirebaseKeys keys) {
        String json = keys != null ? keys.toString() : null;
        // Removing the key rather than storing empty text makes the stored state match what
        // getFirebaseKeys already treats as absent.
        if (TextUtils.isEmpty(json)) {
            edit().remove(FIREBASE_KEYS_KEY).apply();
        } else {
            edit().putString(FIREBASE_KEYS_KEY, json).apply();
        }
    }

    public boolean isPushEnabled() {
        // Push and FCM both read as on when never set.
        return prefs().getBoolean(PUSH_ENABLED_KEY, true);
    }

    public boolean isFCM() {
        return prefs().getBoolean(FCM_KEY, true);
    }

    // Alarms and reminders

    /**
     * The alarm volume as a music-stream volume index (what VolumeDialog writes and AlarmReceiver
     * applies); without a stored one, the current music-stream volume.
     */
    public int readAlarmVolume(Context context) {
        SharedPreferences prefs = prefs();
        // contains is checked because any int, 0 included, is a possible stored volume, so a
        // default value could not tell a stored 0 from no value.
        if (prefs.contains(ALARM_VOLUME_KEY)) {
            return prefs.getInt(ALARM_VOLUME_KEY, 0);
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the volume reads as 0.
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    public void writeAlarmVolume(int volume) {
        edit().putInt(ALARM_VOLUME_KEY, volume).apply();
    }

    public String getAlarmsStation() {
        return prefs().getString(ALARMS_STATION_KEY, null);
    }

    public void setAlarmsStation(String stationId) {
        edit().putString(ALARMS_STATION_KEY, stationId).apply();
    }

    public void setAlarmExists(boolean exists) {
        edit().putBoolean(ALARM_EXISTS_KEY, exists).apply();
    }

    public void setSchedulerTime(long time) {
        edit().putLong(SCHEDULER_TIME_KEY, time).apply();
    }

    // Rating

    /**
     * The stored rating settings, or null when there are none.
     */
    public JSONObject getRatingSettings() throws JSONException {
        String json = prefs().getString(RATING_SETTINGS_KEY, null);
        // Unlike the other JSON readers here, text that fails to parse is not caught, and its
        // JSONException reaches the caller.
        return TextUtils.isEmpty(json) ? null : new JSONObject(json);
    }

    public void setRatingSettings(JSONObject settings) {
        if (settings == null) {
            edit().remove(RATING_SETTINGS_KEY).apply();
        } else {
            edit().putString(RATING_SETTINGS_KEY, settings.toString()).apply();
        }
    }

    // Stored JSON arrays

    private JSONArray readArray(String key) {
        String json = prefs().getString(key, null);
        // Missing, empty or unparseable text all give an empty array, so callers get empty results
        // instead of an exception.
        if (TextUtils.isEmpty(json)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad array under " + key, e);
            return new JSONArray();
        }
    }

    /**
     * An array item stored either as an object or as the object's JSON text.
     */
    private static JSONObject arrayObject(JSONArray array, int index) throws JSONException {
        // Items written by writePostToRecentList are JSON strings and take the text branch; a
        // stored JSON null becomes the text "null", which fails to parse and throws.
        Object item = array.get(index);
        if (item instanceof JSONObject) {
            return (JSONObject) item;
        }
        return new JSONObject(String.valueOf(item));
    }
}
