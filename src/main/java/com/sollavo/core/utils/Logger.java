/*
 * Thin wrappers over android.util.Log that put every message of the app under the one tag
 * "Sollavo", so a single logcat filter shows them all; the Throwable overloads pass the stack
 * trace along.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class Logger {

    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logD(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logE(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logI(String message) {
        Log.i(TAG, message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }
}
