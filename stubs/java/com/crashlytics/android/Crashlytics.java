/*
 * Stand-in for the Crashlytics crash-report service (com.crashlytics.sdk.android), which no registry
 * serves and which is not rebuilt: nothing is reported. log writes to the Android log; crash crashes
 * the app, which is what the developer-mode button that calls it asks for. Called members only.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void crash() {
        throw new RuntimeException("Crashlytics test crash");
    }
}
