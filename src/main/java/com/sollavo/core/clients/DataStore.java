/*
 * Keeps, for each notification name, the listeners registered for it, and delivers fetch results
 * and failures to them on the main thread. Subclasses call notifyModelFetched or
 * notifyModelFetchFailed from any thread; runOnMain either runs the delivery at once or posts it
 * to the main looper. The listener map is guarded by the instance lock. Delivery iterates a copy
 * taken under that lock, so a listener may register or unregister, itself included, while it is
 * being notified.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners by notification name. They hear each model fetched, or its failure, on the main thread.
 */
public abstract class DataStore {

    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);

        void onModelFetchFailed(String notificationName, Throwable error);
    }

    private final Map<String, List<ModelsListener>> listeners = new HashMap<>();

    public synchronized void registerListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        if (named == null) {
            named = new ArrayList<>();
            listeners.put(notificationName, named);
        }
        // Registering the same listener twice under one name changes nothing, so it hears each
        // notification once.
        if (!named.contains(listener)) {
            named.add(listener);
        }
    }

    public void registerListeners(ModelsListener listener, String... notificationNames) {
        for (String name : notificationNames) {
            registerListener(listener, name);
        }
    }

    public synchronized void unregisterListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        if (named != null) {
            named.remove(listener);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... notificationNames) {
        for (String name : notificationNames) {
            unregisterListener(listener, name);
        }
    }

    /**
     * The copy is taken when the delivery runs on the main thread, not when notify was called, so
     * a listener registered in between still hears it; an unknown name yields an empty list.
     */
    private synchronized List<ModelsListener> listenersOf(String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        return named != null ? new ArrayList<>(named) : new ArrayList<>();
    }

    protected void notifyModelFetched(String notificationName, Object model) {
        runOnMain(() -> {
            for (ModelsListener listener : listenersOf(notificationName)) {
                listener.onModelFetched(notificationName, model);
            }
        });
    }

    protected void notifyModelFetchFailed(String notificationName, Throwable error) {
        runOnMain(() -> {
            for (ModelsListener listener : listenersOf(notificationName)) {
                listener.onModelFetchFailed(notificationName, error);
            }
        });
    }

    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
