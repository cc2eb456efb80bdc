/*
 * Holds one partial wake lock at a time. acquire replaces any lock it already holds, and the lock
 * has a ten-minute timeout, so it ends even if release is never called.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the device awake while an alarm rings, for ten minutes at the most.
 */
public class WakeLocker {

    private static final long MAX_HOLD_MS = TimeUnit.MINUTES.toMillis(10);

    private static WakeLocker instance;

    private PowerManager.WakeLock wakeLock;

    public static synchronized WakeLocker getInstance() {
        if (instance == null) {
            instance = new WakeLocker();
        }
        return instance;
    }

    public synchronized void acquire(Context context) {
        // Releases the earlier lock first, so acquiring twice replaces the lock rather than
        // holding two.
        release();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "sollavo:alarm");
        wakeLock.acquire(MAX_HOLD_MS);
    }

    public synchronized void release() {
        // A timed lock may already have expired; the isHeld check avoids releasing a lock that is
        // no longer held, which throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Clears the field either way, so later calls start from no lock.
        wakeLock = null;
    }
}
