package com.sollavo.core.clients;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PageFeatureRequest;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The server's models, cached by notification name. A getter returns the cached model (null when
 * there is none yet) and starts a fetch when it is forced or missing; the listeners of that name
 * hear the result.
 */
public class SollavoDataStore extends DataStore {

    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";

    private static final String STATION_INFO_KEY = "stationInfo";

    private static SollavoDataStore instance;

    private final Map<String, Model> cache = new HashMap<>();
    private final Set<String> pending = new HashSet<>();
    private String currentStationId;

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

    public synchronized String getCurrentStationId() {
        return currentStationId;
    }

    public String getCurrentStationName() {
        ClientFeaturesModel features = getClientFeatures();
        StationModel station = features != null ? features.getStation(getCurrentStationId()) : null;
        return station != null ? station.getStationName() : null;
    }

    private Model get(String notificationName, ModelRequest request, boolean force) {
        Model cached;
        boolean fetch;
        synchronized (this) {
            cached = cache.get(notificationName);
            fetch = (force || cached == null) && pending.add(notificationName);
        }
        if (fetch) {
            fetch(notificationName, request);
        }
        return cached;
    }

    private void fetch(final String notificationName, ModelRequest request) {
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                synchronized (SollavoDataStore.this) {
                    pending.remove(notificationName);
                    cache.put(notificationName, model);
                    if (model instanceof ClientFeaturesModel) {
                        chooseStation((ClientFeaturesModel) model);
                    }
                }
                notifyModelFetched(notificationName, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                synchronized (SollavoDataStore.this) {
                    pending.remove(notificationName);
                }
                notifyModelFetchFailed(notificationName, error);
            }
        });
    }

    /**
     * Keeps the current station while the features have it; otherwise the first station they list.
     */
    private void chooseStation(ClientFeaturesModel features) {
        if (currentStationId != null && features.getStation(currentStationId) != null) {
            return;
        }
        try {
            JSONObject stations = new JSONObject(features.toString()).optJSONObject(STATION_INFO_KEY);
            Iterator<String> ids = stations != null ? stations.keys() : null;
            if (ids != null && ids.hasNext()) {
                currentStationId = ids.next();
            }
        } catch (JSONException e) {
            Logger.logE("SollavoDataStore: bad client features", e);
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
            return new ClientFeaturesModel(json);
        }
    }
}
