// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): no crash server can be reached here,
// so it keeps the collection switch and writes the custom log lines, stamped with the milliseconds since start, to the
// device log under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.os.SystemClock;
import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final long startTime = SystemClock.elapsedRealtime();
    private volatile boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void log(String message) {
        Log.d("FirebaseCrashlytics", (SystemClock.elapsedRealtime() - startTime) + " " + message
                + (collectionEnabled ? "" : " (collection off)"));
    }
}
