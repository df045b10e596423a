/*
 * Helpers for the ad layer: reading manifest metadata, hashing the device's Android ID, and
 * passing commands to native code on the GL thread. runOnGLThread packs a RunCommand with a
 * Bundle. A switch on the GL thread then reads the keys the caller filled in and calls the
 * matching native method.
 */
package com.belrato.hd.gold.ads;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.belrato.hd.gold.gold;

import java.security.MessageDigest;

public class Utils {

  /**
   * Each constant selects exactly one native call in runOnGLThread.
   */
  enum RunCommand {// Commands that be run on GL thread
    VIDEO_AD_AVAILABILITY_CHANGE, VIDEO_AD_REWARD, SEND_REWARD_INITIATION_MESSAGE,
    DISABLE_ADS_BUTTON_WITH_REASON, AD_VIDEO_WATCH_COMPLETE,
  }


  static String getAppKey(Activity activity, String key) throws PackageManager.NameNotFoundException {
    // GET_META_DATA is needed for metaData to be filled in. Throws NameNotFoundException if the
    // package can't be found.
    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
    Bundle bundle = ai.metaData;
    // Returns null when the key is absent from the metadata.
    return bundle.getString(key);
  }

  static String getAdId(Activity activity) {
    String android_id = Settings.Secure.getString(activity.getContentResolver(), "android_id");
    // Uppercase hex MD5 of ANDROID_ID; if hashing fails, the result is "".
    return md5(android_id).toUpperCase();
  }

  static String md5(final String s) {
    final String MD5 = "MD5";
    try {
      // Create MD5 Hash
      MessageDigest digest = MessageDigest.getInstance(MD5);
      // getBytes uses the platform's default charset.
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        // Masking with 0xFF gives the unsigned value, and the loop pads to two digits. For
        // example, byte 0x0A gives "a", then "0a"; 16 digest bytes yield 32 characters.
        String h = Integer.toHexString(0xFF & messageDigest[i]);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();

    } catch (Exception e) {
      Log.e("Utils", e.getMessage());
    }
    // Reached only when an exception was caught.
    return "";
  }


  public static void runOnGLThread(final RunCommand command, final Bundle data, gold activity) {
    // With a null activity, the command is dropped silently.
    if (activity == null)
      return;
    activity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        // Keys the caller left out read as Bundle defaults: 0, false or null.
        switch (command) {
          case VIDEO_AD_REWARD:
            nativeOnVideoAdReward(data.getLong("chips"),
                data.getInt("progress"),
                data.getLong("timestamp"),
                data.getBoolean("videoAdAvailability"),
                data.getInt("type"));
            break;
          case VIDEO_AD_AVAILABILITY_CHANGE:
            nativeOnVideoAdAvailabilityChange(data.getBoolean("videoAdAvailability"));
            break;
          case SEND_REWARD_INITIATION_MESSAGE:
            nativeSendRewardInitiationMessage(data.getInt("type"));
            break;
          case DISABLE_ADS_BUTTON_WITH_REASON:
            disableAdsButtonWithReason(data.getString("reasonTitle"), data.getString("reasonDesc"));
            break;
          case AD_VIDEO_WATCH_COMPLETE:
            nativeSendAdVideoWatchComplete(data.getInt("type"));
            break;
          default:
            break;
        }

      }
    });
  }

  /**
   * Implemented in the native library; called only from the GL thread runnable above.
   */
  private native static void disableAdsButtonWithReason(String title, String desc);

  private native static void nativeOnVideoAdAvailabilityChange(boolean videoAdAvailability);

  private native static void nativeOnVideoAdReward(long chips, int progress, long timestamp,
                                                   boolean videoAdAvailability, int type);

  private native static void nativeSendRewardInitiationMessage(int type);

  private native static void nativeSendAdVideoWatchComplete(int type);
}
