/*
 * Thin wrappers over android.util.Log that write every message under the single tag goldLogger.
 * Each folds the caller's tag into the text as "tag : message", so one logcat filter shows them
 * all.
 */
package com.belrato.hd.gold;

import android.util.Log;

public class Logger {
    private static final String LOG_TAG = "goldLogger";

    public static void logE(String tag, String message){
        Log.e(LOG_TAG, String.format("%s : %s", tag, message));
    }

    /**
     * Passes the throwable along so its stack trace is logged as well.
     */
    public static void logE(String tag, String message, Throwable exception){
        Log.e(LOG_TAG, String.format("%s : %s", tag, message), exception);
    }

    public static void logW(String tag, String message){
        Log.w(LOG_TAG, String.format("%s : %s", tag, message));
    }

    public static void logI(String tag, String message){
        Log.i(LOG_TAG, String.format("%s : %s", tag, message));
    }

    public static void logD(String tag, String message){
        Log.d(LOG_TAG, String.format("%s : %s", tag, message));
    }

    public static void logV(String tag, String message){
        Log.v(LOG_TAG, String.format("%s : %s", tag, message));
    }
}
