/*
 * STAND-IN for com.google.firebase.database.DatabaseError (Firebase Realtime Database), which no
 * registry here serves.
 */
package com.google.firebase.database;

/** Why a read or write failed. */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
