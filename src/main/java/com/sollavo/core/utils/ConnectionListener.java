/*
 * Answers three questions about the device's network from the system's ConnectivityManager and
 * WifiManager: whether it is online, which transport the active network uses, and a Wi-Fi signal
 * level from 0 to 4. Each query first asks for the active network's NetworkCapabilities, which
 * activeCapabilities gives only on API 23 and up, and falls back to the older NetworkInfo when
 * those are missing. getNetworkSignal builds on getNetworkType, so it returns early unless the
 * type is Wi-Fi. A SecurityException from the system services is logged and turned into the
 * offline answer instead of being thrown. The class keeps no state beyond its lazily created
 * single instance.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * The device's network state: whether it is online, on which kind of network, and how strong the
 * Wi-Fi signal is.
 */
public class ConnectionListener {

    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_CELLULAR = "cellular";
    public static final String TYPE_ETHERNET = "ethernet";
    public static final String TYPE_OTHER = "other";
    public static final String TYPE_NONE = "none";

    /**
     * The level scale passed to calculateSignalLevel, which then returns a level from 0 to 4.
     */
    private static final int SIGNAL_LEVELS = 5;
    /** WifiInfo reports this RSSI when it has no reading. */
    private static final int INVALID_RSSI = -127;

    private static ConnectionListener instance;

    /**
     * The instance is created under the class lock, so concurrent first calls get the same one.
     */
    public static synchronized ConnectionListener getInstance() {
        if (instance == null) {
            instance = new ConnectionListener();
        }
        return instance;
    }

    private ConnectivityManager connectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkCapabilities activeCapabilities(ConnectivityManager cm) {
        // Below API 23 there is no getActiveNetwork, so null sends every caller to its NetworkInfo
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network != null ? cm.getNetworkCapabilities(network) : null;
    }

    /**
     * True when the active network offers internet access, or, when its capabilities don't say
     * so, when it reports itself connected.
     */
    public boolean checkConnection() {
        ConnectivityManager cm = connectivityManager(SollavoApplication.getAppContext());
        // Without the service, the device counts as offline.
        if (cm == null) {
            return false;
        }
        try {
            NetworkCapabilities caps = activeCapabilities(cm);
            // A network without the internet capability isn't taken as offline yet; the legacy
            // connected flag decides, e.g. capabilities without INTERNET and a connected
            // NetworkInfo give true.
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            Logger.logE("ConnectionListener: no access to the network state", e);
            return false;
        }
    }

    /**
     * One of "wifi", "cellular", "ethernet", "other" or "none".
     */
    public String getNetworkType(Context context) {
        ConnectivityManager cm = connectivityManager(context);
        if (cm == null) {
            return TYPE_NONE;
        }
        try {
            NetworkCapabilities caps = activeCapabilities(cm);
            // Once capabilities exist the legacy path is skipped: Wi-Fi wins over cellular, and
            // cellular over ethernet, when several transports are present, and any other transport
            // is "other".
            if (caps != null) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return TYPE_WIFI;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return TYPE_CELLULAR;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return TYPE_ETHERNET;
                }
                return TYPE_OTHER;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that is present but not connected reports none, not its type.
            if (info == null || !info.isConnected()) {
                return TYPE_NONE;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return TYPE_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return TYPE_CELLULAR;
                case ConnectivityManager.TYPE_ETHERNET:
                    return TYPE_ETHERNET;
                default:
                    return TYPE_OTHER;
            }
        } catch (SecurityException e) {
            Logger.logE("ConnectionListener: no access to the network state", e);
            return TYPE_NONE;
        }
    }

    /**
     * The Wi-Fi signal level from 0 to 4, or -1 when not on Wi-Fi or the strength is unknown.
     */
    public int getNetworkSignal() {
        Context context = SollavoApplication.getAppContext();
        if (!TYPE_WIFI.equals(getNetworkType(context))) {
            return -1;
        }
        // MIN_VALUE marks "no reading yet", so each source can be tried in turn.
        int rssi = Integer.MIN_VALUE;
        // From API 29 the capabilities carry the signal strength, which reports Integer.MIN_VALUE
        // when unspecified, so the WifiManager fallback below also runs then; older devices go
        // straight to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkCapabilities caps = activeCapabilities(connectivityManager(context));
            if (caps != null) {
                rssi = caps.getSignalStrength();
            }
        }
        if (rssi == Integer.MIN_VALUE) {
            try {
                // The Wi-Fi service is fetched from the application context.
                WifiManager wifi = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
                if (info != null) {
                    rssi = info.getRssi();
                }
            } catch (SecurityException e) {
                Logger.logE("ConnectionListener: no access to the Wi-Fi state", e);
            }
        }
        // No reading at all, or -127 or lower, counts as unknown strength; any other RSSI, e.g.
        // -60 dBm, is mapped by calculateSignalLevel onto the five-level scale.
        if (rssi == Integer.MIN_VALUE || rssi <= INVALID_RSSI) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS);
    }
}
