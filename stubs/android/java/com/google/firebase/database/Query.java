/*
 * STAND-IN for com.google.firebase.database.Query (Firebase Realtime Database), which no registry
 * here serves: ordering by key or by a child, startAt/endAt (inclusive) and limitToLast, over the
 * in-memory tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A read of a location's children, ordered and filtered. */
public class Query {

    final FirebaseDatabase database;
    final String[] path;
    private final String orderByChild;
    private final Object start;
    private final Object end;
    private final int limitToLast;

    Query(FirebaseDatabase database, String[] path) {
        this(database, path, null, null, null, 0);
    }

    private Query(FirebaseDatabase database, String[] path, String orderByChild, Object start, Object end,
            int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.start = start;
        this.end = end;
        this.limitToLast = limitToLast;
    }

    /**
     * A second call just replaces the child here, whereas the library throws when two orderBy
     * calls are combined.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, start, end, limitToLast);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderByChild, value, end, limitToLast);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderByChild, value, end, limitToLast);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderByChild, start, value, limitToLast);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderByChild, start, value, limitToLast);
    }

    /**
     * Here zero or a negative limit means no limit, whereas the library throws for a limit that is
     * not positive.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, start, end, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** Hears the current value now and every change after, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, true);
        return listener;
    }

    /** Hears the current value once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.stopListening(this, listener);
    }

    boolean sameAs(Query other) {
        return other.database == database && java.util.Arrays.equals(other.path, path)
                && Objects.equals(other.orderByChild, orderByChild) && Objects.equals(other.start, start)
                && Objects.equals(other.end, end) && other.limitToLast == limitToLast;
    }

    private boolean isPlain() {
        return orderByChild == null && start == null && end == null && limitToLast == 0;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        // With no orderByChild, the children are ordered and bounded by key here, whereas the
        // library's default order is by priority.
        if (orderByChild == null) {
            return child.getKey();
        }
        Object value = child.getValue();
        for (String segment : orderByChild.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(segment) : null;
        }
        return value;
    }

    /** The query's current value, its children in query order. */
    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = database.read(path);
        if (isPlain() || !(value instanceof Map)) {
            return new DataSnapshot(getRef(), value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int byValue = Values.compare(orderValue(a), orderValue(b));
                // Keys compare as plain strings here, so "10" sorts before "9", whereas the
                // library puts keys that parse as 32-bit integers first, in numeric order.
                return byValue != 0 ? byValue : a.getKey().compareTo(b.getKey());
            }
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            Object order = orderValue(child);
            if ((start == null || Values.compare(order, start) >= 0) && (end == null || Values.compare(order, end) <= 0)) {
                kept.add(child);
            }
        }
        if (limitToLast > 0 && kept.size() > limitToLast) {
            kept = kept.subList(kept.size() - limitToLast, kept.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : kept) {
            result.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(getRef(), result.isEmpty() ? null : result);
    }
}
