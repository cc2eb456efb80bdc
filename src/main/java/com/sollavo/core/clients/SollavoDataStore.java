/*
 * Caches server models in one map keyed by notification name and fetches them through ModelRequest
 * objects. Each reply or failure goes to that name's listeners through DataStore. Every model
 * getter goes through get, which returns what is cached right away and, when forced or empty,
 * starts at most one fetch per name; the reply fills the cache and then notifies. The current
 * station id lives in private preferences, and switching it empties the cache except for the
 * client features. A client features reply in turn picks a station the client has, and station
 * lists and indices are derived from those features' JSON.
 */
package com.sollavo.core.clients;

import android.content.Context;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PageFeatureRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's models, cached by notification name. A getter returns the cached model (null when
 * there is none yet) and starts a fetch when it is forced or missing; the listeners of that name
 * hear the result. The current station is kept across starts.
 */
public class SollavoDataStore extends DataStore {

    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String SHOWS_NOTIFICATION = "SHOWS_NOTIFICATION";
    public static final String PODCAST_POSTS_NOTIFICATION = "PODCAST_POSTS_NOTIFICATION";
    public static final String PODCAST_PREMIUM_POSTS_NOTIFICATION = "PODCAST_PREMIUM_POSTS_NOTIFICATION";
    public static final String CLIENT_MODEL_NOTIFICATION = "CLIENT_MODEL_NOTIFICATION";

    private static final String STATION_INFO_KEY = "stationInfo";
    private static final String PREFS_NAME = "sollavo_data_store";
    private static final String CURRENT_STATION_KEY = "current_station";

    private static SollavoDataStore instance;

    /**
     * Cached model per notification name; guarded by the instance lock together with pending.
     */
    private final Map<String, Model> cache = new HashMap<>();
    /**
     * Names with a fetch in flight, so repeated getter calls before a reply don't send duplicate
     * requests.
     */
    private final Set<String> pending = new HashSet<>();

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(false);
    }

    public ClientFeaturesModel getClientFeatures(boolean force) {
        return (ClientFeaturesModel) get(CLIENT_FEATURES_NOTIFICATION, new ClientFeaturesRequest(), force);
    }

    /** The client's page features: those of its client features. */
    public PageFeatureModel getPageFeatures() {
        return getClientFeatures();
    }

    public PageFeatureModel getFeaturesModel() {
        return getClientFeatures();
    }

    public boolean isChromecastEnabled() {
        ClientFeaturesModel features = getClientFeatures();
        // False until the client features arrive; the call itself starts their fetch when none is
        // cached or pending.
        return features != null && features.isChromecastOn();
    }

    public ShowModel getCurrentShow() {
        // The request carries the station that is current at call time, but the cache name has no
        // station in it; setCurrentStation empties the cache when the station changes.
        return (ShowModel) get(CURRENT_SHOW_NOTIFICATION, new CurrentShowRequest(getCurrentStationId()), false);
    }

    /** Caches the show as the current one, and its listeners hear it. */
    public void setCurrentShow(ShowModel show) {
        // Stored directly, without touching pending, so a fetch of the current show already in
        // flight overwrites this when it answers.
        synchronized (this) {
            cache.put(CURRENT_SHOW_NOTIFICATION, show);
        }
        notifyModelFetched(CURRENT_SHOW_NOTIFICATION, show);
    }

    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) get(PLAYING_SONGS_NOTIFICATION,
                new StoreRequest("getPlayingSongs", null, PlayingSongsModel::new), false);
    }

    public ClientModel getClientModel(boolean force) {
        return (ClientModel) get(CLIENT_MODEL_NOTIFICATION, new StoreRequest("getClientModel", null, ClientModel::new), force);
    }

    /** The schedule's shows of those sources; "null" asks for all of them. */
    public ShowsModel getShows(boolean force, String sourceIds) {
        JSONObject args = new JSONObject();
        // The name appends sourceIds, so each source set has its own entry: with "null" the name
        // is SHOWS_NOTIFICATION followed by null, the one RemindersManager listens on.
        put(args, "sourceIds", sourceIds);
        return (ShowsModel) get(SHOWS_NOTIFICATION + sourceIds, new StoreRequest("getShows", args, ShowsModel::new), force);
    }

    public PostsModel getPosts(PostsModel.Type type, String source, boolean force) {
        return getPosts(type, source, null, force);
    }

    public PostsModel getPosts(PostsModel.Type type, String source, String filter, boolean force) {
        return getPosts(type, source, filter, getCurrentStationId(), force);
    }

    /**
     * The posts of a source ("null" for all the station's podcasts), narrowed by filter ("null"
     * for none). Listeners hear them as the type's notification followed by source and filter.
     */
    public PostsModel getPosts(PostsModel.Type type, String source, String filter, String stationId, boolean force) {
        JSONObject args = new JSONObject();
        put(args, "type", type.getKey());
        put(args, "source", source);
        // A null source or filter drops its key from the arguments, since org.json removes a
        // mapping put with null. String concatenation still writes null into the name, so null and
        // "null" share one cache entry.
        put(args, "filter", filter);
        // stationId is sent to the server but is not part of the notification name built below.
        put(args, "stationId", stationId);
        String prefix = type == PostsModel.Type.PODCASTS_PREMIUM ? PODCAST_PREMIUM_POSTS_NOTIFICATION : PODCAST_POSTS_NOTIFICATION;
        return (PostsModel) get(prefix + source + filter, new StoreRequest("getPosts", args, PostsModel::new), force);
    }

    public synchronized String getCurrentStationId() {
        return prefs().getString(CURRENT_STATION_KEY, null);
    }

    /**
     * Makes that station current; what was cached for the station before is dropped.
     */
    public void setCurrentStation(String stationId) {
        synchronized (this) {
            // A null id, or the one already current, changes nothing and keeps the cache.
            if (stationId == null || stationId.equals(getCurrentStationId())) {
                return;
            }
            prefs().edit().putString(CURRENT_STATION_KEY, stationId).apply();
            // The client features are kept because they list every station and feed chooseStation.
            // Everything else is dropped without telling listeners, so its next getter call
            // fetches it again unless a fetch for it is still pending.
            Model features = cache.get(CLIENT_FEATURES_NOTIFICATION);
            cache.clear();
            if (features != null) {
                cache.put(CLIENT_FEATURES_NOTIFICATION, features);
            }
        }
    }

    public String getCurrentStationName() {
        StationModel station = getStation(getCurrentStationId());
        return station != null ? station.getStationName() : null;
    }

    public StationInfo getCurrentStationInfo() {
        int index = getCurrentStationIndex();
        // The index and the array both come from stationIds, so position i matches in both; -1 (no
        // current station, or one the client lacks) gives null.
        return index >= 0 ? getStationsInfo()[index] : null;
    }

    /**
     * The client's stations in the server's order; empty before the client features are known.
     */
    public StationInfo[] getStationsInfo() {
        List<StationInfo> infos = new ArrayList<>();
        for (String id : stationIds()) {
            StationModel station = getStation(id);
            // stationIds keeps only ids whose station resolves, so station is not null here; a
            // missing logo URL becomes an empty string, and every entry gets the same drawable.
            String logo = station.getStationLogoUrl() != null ? station.getStationLogoUrl() : "";
            infos.add(new StationInfo(id, station.getStationName(), station.getStrapline(), logo, R.drawable.logo_station));
        }
        return infos.toArray(new StationInfo[0]);
    }

    /** -1 for a station the client does not have. */
    public int getStationIndex(String stationId) {
        return stationIds().indexOf(stationId);
    }

    public int getCurrentStationIndex() {
        return getStationIndex(getCurrentStationId());
    }

    private StationModel getStation(String stationId) {
        ClientFeaturesModel features = getClientFeatures();
        return features != null ? features.getStation(stationId) : null;
    }

    private List<String> stationIds() {
        List<String> ids = new ArrayList<>();
        ClientFeaturesModel features = getClientFeatures();
        try {
            // The features are turned back into JSON text and re-parsed to read the keys of their
            // stationInfo object; without features or that object, the list stays empty.
            JSONObject stations = features != null ? new JSONObject(features.toString()).optJSONObject(STATION_INFO_KEY) : null;
            for (Iterator<String> keys = stations != null ? stations.keys() : null; keys != null && keys.hasNext(); ) {
                String id = keys.next();
                if (features.getStation(id) != null) {
                    ids.add(id);
                }
            }
        } catch (JSONException e) {
            // On a parse error the ids gathered so far are returned, possibly none.
            Logger.logE("SollavoDataStore: bad client features", e);
        }
        return ids;
    }

    private Model get(String notificationName, ModelRequest request, boolean force) {
        Model cached;
        boolean fetch;
        synchronized (this) {
            cached = cache.get(notificationName);
            // pending.add returns false while a fetch for the name is running, so callers in the
            // meantime get the cached value without a second request. Example: two getShows(false,
            // "null") calls before any reply both return null, and only the first sends.
            fetch = (force || cached == null) && pending.add(notificationName);
        }
        if (fetch) {
            fetch(notificationName, request);
        }
        // A forced call still returns the older model at once; the fresh one arrives through the
        // listeners and, later, the cache.
        return cached;
    }

    private void fetch(final String notificationName, ModelRequest request) {
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // Clearing pending and caching happen under one lock, so a getter can't find the
                // name neither pending nor cached and start a second fetch.
                synchronized (SollavoDataStore.this) {
                    pending.remove(notificationName);
                    cache.put(notificationName, model);
                }
                // The features are cached before chooseStation, so the cache clear inside
                // setCurrentStation keeps them.
                if (model instanceof ClientFeaturesModel) {
                    chooseStation();
                    // kept for a start that has no client features yet (push setup)
                    PreferenceSettings.getInstance().setFirebaseKeys(((ClientFeaturesModel) model).getFirebaseKeys());
                }
                // Listeners are notified last, so they already see the chosen station and the
                // cached model.
                notifyModelFetched(notificationName, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                synchronized (SollavoDataStore.this) {
                    // Only pending is cleared: an earlier cached model stays, and the next getter
                    // call that finds no model, or is forced, sends the request again.
                    pending.remove(notificationName);
                }
                notifyModelFetchFailed(notificationName, error);
            }
        });
    }

    /**
     * Keeps the current station while the client has it; otherwise the first of its stations.
     */
    private void chooseStation() {
        List<String> ids = stationIds();
        // contains(null) is false, so having no current station also picks the first one, while an
        // empty list leaves the station as it is. Example: ids [A, B] with current C makes A
        // current.
        if (!ids.isEmpty() && !ids.contains(getCurrentStationId())) {
            setCurrentStation(ids.get(0));
        }
    }

    private android.content.SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // A failed put is logged and the argument left out, so building a request never
            // throws.
            json.put(key, value);
        } catch (JSONException e) {
            Logger.logE("SollavoDataStore: bad argument " + key, e);
        }
    }

    /** Builds a model from a reply's data. */
    private interface ModelFactory {
        Model create(JSONObject data) throws JSONException;
    }

    /**
     * A request of the data store: its type, its arguments and the model its answer makes.
     */
    private static class StoreRequest extends ModelRequest {
        private final String type;
        private final JSONObject args;
        private final ModelFactory factory;

        StoreRequest(String type, JSONObject args, ModelFactory factory) {
            this.type = type;
            this.args = args;
            this.factory = factory;
        }

        @Override
        protected String getRequestType() {
            return type;
        }

        @Override
        protected JSONObject getRequestArguments() {
            return args;
        }

        @Override
        public Model createModel(JSONObject data) throws JSONException {
            return factory.create(data);
        }

        @Override
        public ModelRequest copyFresh() {
            return new StoreRequest(type, args, factory);
        }
    }

    /**
     * The client pages request, answered with the client's features.
     */
    private static class ClientFeaturesRequest extends PageFeatureRequest {
        @Override
        public ModelRequest copyFresh() {
            return new ClientFeaturesRequest();
        }

        @Override
        public Model createModel(JSONObject json) throws JSONException {
            // Makes the reply a ClientFeaturesModel, the type getClientFeatures casts the cached
            // value to.
            return new ClientFeaturesModel(json);
        }
    }
}
