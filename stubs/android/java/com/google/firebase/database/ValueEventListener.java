/*
 * STAND-IN for com.google.firebase.database.ValueEventListener (Firebase Realtime Database),
 * which no registry here serves.
 */
package com.google.firebase.database;

/** Hears the whole value of a location or query, on the main thread. */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
