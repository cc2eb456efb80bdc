package com.sollavo.core.clients;

import android.content.Context;

import com.bralevio.v2.rc.BuildConfig;
import com.bralevio.v2.rc.R;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.utils.SollavoApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's own config, from its resources: which applet it is, and whether it is the full radio
 * app, which serves every station, or an applet of one.
 */
public class AppConfigDataStore {

    private static final String APPLET_FLAVOR = "applet";
    private static final String GALATZ_APPLET_ID = "GALATZ";

    private static AppConfigDataStore instance;

    private Context context;
    /** Name and logo URL of each station, by station id (full radio app). */
    private final Map<String, String[]> stations = new LinkedHashMap<>();

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    /** Sets the context it reads the config from; without it, the app's. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private Context context() {
        return context != null ? context : SollavoApplication.getAppContext();
    }

    public boolean isFullSollavoRadioApp() {
        return !APPLET_FLAVOR.equals(BuildConfig.FLAVOR);
    }

    public String getAppletID() {
        return context().getString(R.string.applet_id);
    }

    public boolean isGalatzApp() {
        return GALATZ_APPLET_ID.equals(getAppletID());
    }

    public boolean isAndroidAutoEnabled() {
        return context().getResources().getBoolean(R.bool.android_auto_enabled);
    }

    public synchronized void setNewStation(String stationId, String name, String logoUrl) {
        stations.put(stationId, new String[]{name, logoUrl});
    }

    /**
     * The current station's logo URL: the one registered for it, else the one of its client
     * features.
     */
    public synchronized String getStationLogoUrl() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        String[] registered = stations.get(stationId);
        if (registered != null) {
            return registered[1];
        }
        StationModel station = SollavoDataStore.getInstance().getClientFeatures().getStation(stationId);
        return station.getStationLogoUrl();
    }
}
