package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError. The in-memory database never cancels a listener, so
 * none is made.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
