package com.belrato.hd.gold;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AppUtils {

    /**
     * The app's version code, as written in every stat row.
     */
    public static String getBuildVersionFromContext(Context context) throws PackageManager.NameNotFoundException {
        // versionCode is the integer build number, returned as text; a failed lookup of the app's
        // own package throws NameNotFoundException to the caller.
        return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    }

    /**
     * The device's ANDROID_ID, read through the running activity.
     */
    public static String getUniqueDeviceId() {
        // Goes through gold._staticInstance, so this works only between gold's onCreate and
        // onDestroy.
        return Settings.Secure.getString(gold._staticInstance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
