/*
 * STAND-IN for com.firebase.ui.database.SnapshotParser (FirebaseUI for Realtime Database), which
 * no registry here serves.
 */
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

/** Turns one child snapshot into the adapter's item. */
public interface SnapshotParser<T> {

    T parseSnapshot(DataSnapshot snapshot);
}
