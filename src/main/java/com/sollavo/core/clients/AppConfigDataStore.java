package com.sollavo.core.clients;

import com.bralevio.v2.rc.BuildConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's own config: an applet build serves one station, the full radio app all of them.
 */
public class AppConfigDataStore {

    private static final String APPLET_FLAVOR = "applet";

    private static AppConfigDataStore instance;

    /** Name and logo URL of each station, by station id (full radio app). */
    private final Map<String, String[]> stations = new LinkedHashMap<>();

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public boolean isFullSollavoRadioApp() {
        return !APPLET_FLAVOR.equals(BuildConfig.FLAVOR);
    }

    public synchronized void setNewStation(String stationId, String name, String logoUrl) {
        stations.put(stationId, new String[]{name, logoUrl});
    }
}
