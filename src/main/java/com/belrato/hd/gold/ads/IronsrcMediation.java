/*
 * Rewarded-video strategy on the IronSource SDK, which loads ads itself and reports events to this
 * object as its registered listener. Construction reads the IronSource app key from manifest
 * metadata, initializes rewarded video, and enables the strategy immediately. Availability reports
 * pass a placement-capping check before reaching native code. Showing attaches the user id and
 * reward type, and reward and failure events feed the shared stats and RewardManager.
 */
package com.belrato.hd.gold.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class IronsrcMediation extends MediationStrategy implements RewardedVideoListener {
  private static final String TAG = "AdMediation:Ironsrc";
  /**
   * Manifest meta-data key that holds the IronSource app key.
   */
  private static final String APP_KEY_IRONSRC = "com.tpg.ironsource.appkey";

  IronsrcMediation(WeakReference<gold> activityRef, final String placementName) throws PackageManager.NameNotFoundException {
    super(activityRef, placementName);
    // Throws NameNotFoundException if package info can't be read; AdMediator.init catches it.
    // placementName is the appKey given to AdMediator.init.
    String ironSrcAppKey = Utils.getAppKey(activityRef.get(), APP_KEY_IRONSRC);

    IronSource.init(activityRef.get(), ironSrcAppKey, IronSource.AD_UNIT.REWARDED_VIDEO);
    // Listener stays registered until onDestroy removes it.
    IronSource.setRewardedVideoListener(this);
    // Enabled at once, unlike the AdMob strategy, which waits for its init callback.
    this.enabled = true;

    Log.i(TAG, "initialized with " + placementName);
    StatsController.sharedController()
        .sendCounterStats(activityRef.get().getApplicationContext(), "debug", 1,
            "ads_debug", "sdk_init_done", placementName, getName(), "");
  }

  @Override
  public String getName() {
    return "Ironsrc";
  }

  @Override
  public void onResume(Activity activity) {
    IronSource.onResume(activity);
  }

  @Override
  public void onPause(Activity activity) {
    IronSource.onPause(activity);
  }

  @Override
  public void onDestroy(Activity activity) {
    Log.i(TAG, "OnDestroy removing listeners");
    IronSource.removeRewardedVideoListener();
  }

  @Override
  public void onRewardedVideoAvailabilityChanged(boolean availability) {
    Log.i(TAG, ": onRewardedVideoAvailabilityChanged" + availability);
    checkAndSendAdAvailabilityChange(availability);
  }

  @Override
  public void onRewardedVideoAdStarted() { }

  @Override
  public void onRewardedVideoAdEnded() { }

  @Override
  public void onRewardedVideoAdRewarded(Placement placement) {
    super.onRewardReceived();
    Log.i(TAG, "onRewardedVideoAdRewarded" + placement.getPlacementName());
    RewardManager.setRewardExpected(true);
    // Availability is re-queried after a reward because the shown ad has been used.
    checkAndSendAdAvailabilityChange(IronSource.isRewardedVideoAvailable());
  }

  @Override
  protected void checkAndSendAdAvailabilityChange(boolean currentVideoAdAvailability) {
    if(!enabled) {
      return;
    }
    boolean placementCapped = IronSource.isRewardedVideoPlacementCapped(this.placementName);

    Log.d(TAG, "Availablity change " + currentVideoAdAvailability);
    // Cases: capped sends false; available and not capped sends true; unavailable and not capped
    // sends nothing and leaves isVideoAdAvailable unchanged.
    if(placementCapped || currentVideoAdAvailability) {
      isVideoAdAvailable = !placementCapped;
      Bundle	messageData	= new Bundle();
      messageData.putBoolean("videoAdAvailability",	isVideoAdAvailable);
      Utils.runOnGLThread(Utils.RunCommand.VIDEO_AD_AVAILABILITY_CHANGE,	messageData, activityRef.get());
    }
  }

  @Override
  void openRewardedVideo(String initiationSource, final String customData) {
    super.openRewardedVideo(initiationSource, customData);
    final gold activity = activityRef.get();
    if(activity != null && this.enabled) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(activity != null) {
            String userId = gold.getStringForKey(activity, "mf:t:user_configuration_pid", "");
            // The user id is set again before every show.
            IronSource.setDynamicUserId(userId);
            // customData is passed under the key "type".
            IronSource.setRewardedVideoServerParameters(getCustomDataMap(customData));
            IronSource.showRewardedVideo(placementName);
          }
        }
      });
    }
  }

  private Map<String, String> getCustomDataMap(final String customData) {
    // Builds the map as an anonymous HashMap subclass filled by an instance initializer.
    return new HashMap<String, String>() {{
      put("type", customData);
    }};
  }

  @Override
  public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
    // Reports the show failure through the base failure counter with the SDK's error message.
    // Unlike the AdMob strategy, availability is left as it is.
    super.onRewardedVideoAdFailedToLoad(ironSourceError.getErrorMessage());
    Log.e(TAG, "onRewardedVideoAdShowFailed" + ironSourceError.getErrorMessage());
    final gold activity = activityRef.get();
    if(activity != null) {
      // The toast is shown on the UI thread.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, "No Ads to view currently check again in sometime", Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  @Override
  public void onRewardedVideoAdClicked(Placement placement) { }
}
