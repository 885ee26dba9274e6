package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase (not served here, and its server cannot be had). Each app that starts
 * gets its own in-memory database, see FirebaseDatabase.
 */
public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp();
        return instance;
    }

    /**
     * Before initializeApp this gives null, unlike Firebase, which throws IllegalStateException.
     */
    public static synchronized FirebaseApp getInstance() {
        return instance;
    }
}
