/*
 * STAND-IN for com.firebase.ui.database.FirebaseRecyclerOptions (FirebaseUI for Realtime
 * Database), which no registry here serves: the query an adapter follows and its item parser.
 */
package com.firebase.ui.database;

import com.google.firebase.database.Query;

/** What a FirebaseRecyclerAdapter shows. */
public final class FirebaseRecyclerOptions<T> {

    private final Query query;
    private final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    Query getQuery() {
        return query;
    }

    SnapshotParser<T> getParser() {
        return parser;
    }

    /** Builds the options; a query with its parser is required. */
    public static final class Builder<T> {

        private Query query;
        private SnapshotParser<T> parser;

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            if (query == null || parser == null) {
                throw new IllegalStateException("setQuery must be called");
            }
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
