// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), not served by Maven here.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * No crash report is sent: breadcrumbs and recorded exceptions go to logcat only.
 */
public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }
}
