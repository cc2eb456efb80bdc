/*
 * STAND-IN for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database), which
 * no registry here serves. It keeps one in-memory tree per database URL in the app's process;
 * listeners hear every change on the main thread. goOnline/goOffline only record the state: there
 * is no server to sync with.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** One database: its tree and its live listeners. */
public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final String url;
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Listening> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean online = true;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    /** The database at the default FirebaseApp's database URL. */
    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance().getOptions().getDatabaseUrl());
    }

    /**
     * Any string, null included, is taken as a key here without being parsed, whereas the library
     * throws a DatabaseException for an empty or unparsable database URL.
     */
    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = INSTANCES.get(url);
        if (database == null) {
            database = new FirebaseDatabase(url);
            INSTANCES.put(url, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public void goOnline() {
        online = true;
    }

    public void goOffline() {
        online = false;
    }

    @Override
    public String toString() {
        return url + (online ? " (online)" : " (offline)");
    }

    synchronized Object read(String[] path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return Values.copy(node);
    }

    /** Writes the value (null removes it), drops emptied parents and tells the listeners. */
    @SuppressWarnings("unchecked")
    void write(String[] path, Object value) {
        synchronized (this) {
            if (path.length == 0) {
                root.clear();
                // A value that is not a map just clears the whole tree here, whereas the library
                // stores a primitive at the root.
                if (value instanceof Map) {
                    root.putAll((Map<String, Object>) value);
                }
            } else {
                write(root, path, 0, value);
            }
        }
        changed();
    }

    @SuppressWarnings("unchecked")
    private static void write(Map<String, Object> node, String[] path, int index, Object value) {
        String key = path[index];
        if (index == path.length - 1) {
            if (value == null || (value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) {
                return;
            }
            child = new TreeMap<String, Object>();
            node.put(key, child);
        }
        write((Map<String, Object>) child, path, index + 1, value);
        if (((Map<?, ?>) child).isEmpty()) {
            node.remove(key);
        }
    }

    void listen(Query query, ValueEventListener listener, boolean live) {
        Listening listening = new Listening(query, listener, live);
        synchronized (this) {
            listeners.add(listening);
        }
        deliver(listening);
    }

    synchronized void stopListening(Query query, ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Listening listening = listeners.get(i);
            if (listening.listener == listener && listening.query.sameAs(query)) {
                listening.removed = true;
                listeners.remove(i);
            }
        }
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }

    /**
     * Every listener gets a fresh snapshot after any write, wherever it lands, whereas the library
     * raises a value event only when the data under the listened location or query changes.
     */
    private void changed() {
        List<Listening> live;
        synchronized (this) {
            live = new ArrayList<>(listeners);
        }
        for (Listening listening : live) {
            deliver(listening);
        }
    }

    /** Hands the query's current snapshot to the listener on the main thread. */
    private void deliver(final Listening listening) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // This stub never calls onCancelled, whereas the library calls it when the server
                // denies the read.
                if (listening.removed) {
                    return;
                }
                if (!listening.live) {
                    stopListening(listening.query, listening.listener);
                }
                listening.listener.onDataChange(listening.query.snapshot());
            }
        });
    }

    private static final class Listening {
        final Query query;
        final ValueEventListener listener;
        final boolean live;
        boolean removed;

        Listening(Query query, ValueEventListener listener, boolean live) {
            this.query = query;
            this.listener = listener;
            this.live = live;
        }
    }
}
