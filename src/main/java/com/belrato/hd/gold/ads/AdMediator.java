/*
 * Picks one ad mediation backend for the whole app and drives it through static calls. init builds
 * an IronSource-backed strategy for version 2 or an AdMob-backed one for version 3, only once;
 * later calls just re-enable it. Lifecycle calls are forwarded to the strategy and record whether
 * the activity is paused. Push rewards are filtered by the stored user id, queued in
 * RewardManager, and passed to native code right away in the foreground or on the next resume.
 */
package com.belrato.hd.gold.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;

public class AdMediator {
  /**
   * Set by onPause and cleared by onResume. It starts false, so before any lifecycle call the app
   * counts as in the foreground.
   */
  private static boolean isActivityPaused;
  /**
   * Stays null until init succeeds with version 2 or 3. Any other version leaves it null, and
   * every method below checks for that.
   */
  private static MediationStrategy currentMediation;

  public static void init(int version, gold activity, String appKey) {
    // A second init does not rebuild the strategy: it re-enables it, which also re-sends
    // availability. version and appKey are ignored in that case.
    if (currentMediation != null) {
      currentMediation.enable();
      return;
    }
    try {
      if (version == 2) {
        currentMediation = new IronsrcMediation(new WeakReference<>(activity), appKey);
      } else if (version == 3) {
        currentMediation = new AdMobMediation(new WeakReference<>(activity), appKey);
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      Log.e("AdMediator", "Unable to instantiate mediation strategy");
    }
  }

  public static void onResume(Activity activity) {
    isActivityPaused = false;
    if (currentMediation != null) {
      currentMediation.onResume(activity);
      // Delivers rewards that were queued while paused. For example, a 500-chip push that arrived
      // in the background is sent to native code here.
      RewardManager.sendRewardIfAvailable(gold._staticInstance);
    }
  }

  public static void onPause(Activity activity) {
    isActivityPaused = true;
    if (currentMediation != null) {
      currentMediation.onPause(activity);
    }
  }

  public static void onDestroy(Activity activity) {
    if (currentMediation != null) {
      currentMediation.onDestroy(activity);
    }
  }

  public static void onVideoAdRewardReceived(Context context, String pid, long chips,
                                             int progress, long timestamp, int type) {
    StatsController.sharedController()
        .sendCounterStats(context, "debug", 1, "ads_debug",
            "reward_pn_received", chips + "", "", "");
    // The push's pid must match the stored user id or the reward is dropped, after the debug
    // counter above has already been sent. With no stored id the default is "", so any non-empty
    // pid is dropped.
    String currUserId = gold.getStringForKey(context, "mf:t:user_configuration_pid", "");
    if (!currUserId.equals(pid)) {
      return;
    }
    // Chips add up in RewardManager, so two pushes before one flush are delivered as a single sum.
    RewardManager.enqueueReward(chips, progress, timestamp, true, type);
    //incase of app is already in foreground this will be sent to the C++ directly
    if (!isActivityPaused) {
      RewardManager.sendRewardIfAvailable(gold._staticInstance);
    }
  }

  static void openRewardedVideo(String initiationSource, String customData) {
    Log.i("AdMediator", "open ads called from " + initiationSource);
    if (isActivityPaused) {
      return;
    }
    if (currentMediation == null) {
      return;
    }
    // customData is read as an integer reward type. For example, "3" gives 3, while null, "" or
    // "abc" leave it 0. It is stored before the show so the later flush carries it.
    int type = 0;
    if (customData != null && customData.length() > 0) {
      try {
        type = Integer.parseInt(customData);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    RewardManager.setType(type);
    currentMediation.openRewardedVideo(initiationSource, customData);
  }

  static boolean isVideoAdAvailable() {
    // True only when a strategy exists, is enabled, and has its availability flag set.
    return (currentMediation != null) && currentMediation.isVideoAdAvailable();
  }

  public static void removeVideoListenersIfEnabled() {
    if (currentMediation != null) {
      currentMediation.disable();
    }
    // Pending rewards are cleared even when no strategy exists.
    RewardManager.clearPendingRewards();
  }

  /**
   * Unlike removeVideoListenersIfEnabled, this clears nothing and sends nothing when no strategy
   * exists.
   */
  public static void disableAdsWithReason(String title, String desc) {
    if (currentMediation != null) {
      currentMediation.disable();
      RewardManager.clearPendingRewards();
    } else {
      return;
    }
    Bundle messageData = new Bundle();
    messageData.putString("reasonTitle", title);
    messageData.putString("reasonDesc", desc);
    // Posted through the activity the strategy holds. If that activity has been collected,
    // runOnGLThread drops the message.
    Utils.runOnGLThread(Utils.RunCommand.DISABLE_ADS_BUTTON_WITH_REASON, messageData, currentMediation.activityRef.get());
  }

  public static String getMediationName() {
    // Returns "" when no strategy exists.
    return (currentMediation == null) ? "" : currentMediation.getName();
  }
}
