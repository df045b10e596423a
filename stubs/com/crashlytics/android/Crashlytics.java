package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric Crashlytics (not served): a logged exception goes to the log only.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
