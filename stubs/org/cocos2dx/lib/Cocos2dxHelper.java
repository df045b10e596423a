package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Cocos2d-x engine's helper: only its key/value store, kept in the
 * "Cocos2dxPrefsFile" preferences as the engine keeps it.
 */
public class Cocos2dxHelper {

    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static Context sContext;

    /**
     * Keeps only the application context, where the engine's helper also sets up file paths,
     * assets and sound.
     */
    public static void init(Activity activity) {
        sContext = activity.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS_NAME, 0);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void setIntegerForKey(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
