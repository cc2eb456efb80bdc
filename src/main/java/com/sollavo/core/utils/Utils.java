package com.sollavo.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.bralevio.v2.rc.BuildConfig;

/**
 * Small helpers on the app and the device.
 */
public class Utils {

    /**
     * The mobile network's country and network codes; empty when there is none.
     */
    public static class TelephonyInfo {
        public String networkMCC = "";
        public String networkMNC = "";
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * "null" or null give null; anything else, "" too, is kept.
     */
    public static String nullifyIfNull(String s) {
        return (s == null || s.equals("null")) ? null : s;
    }

    public static boolean areWeWifi() {
        ConnectivityManager cm = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static TelephonyInfo getTelephonyInfo() {
        TelephonyInfo info = new TelephonyInfo();
        TelephonyManager tm = (TelephonyManager) SollavoApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getNetworkOperator() : null;
        // The operator is MCC (3 digits) followed by MNC (2 or 3 digits).
        if (operator != null && operator.length() > 3) {
            info.networkMCC = operator.substring(0, 3);
            info.networkMNC = operator.substring(3);
        }
        return info;
    }

    /**
     * The last known location, or null without one or without the location permission.
     */
    public static Location getCurrentLocation() {
        Context context = SollavoApplication.getAppContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
