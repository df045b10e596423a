/*
 * Abstract base for the ad backends. It holds the weak activity reference, the placement name, the
 * enabled and availability flags, and the source of the last open request. Subclasses supply the
 * name, lifecycle hooks and availability reporting. The base sends stats counters for clicks,
 * opens, completions and failures, each tagged with the backend name and the latest
 * initiationSource.
 */
package com.belrato.hd.gold.ads;

import android.app.Activity;
import android.util.Log;

import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;

abstract class MediationStrategy {
  /**
   * Held weakly so the strategy, kept statically by AdMediator, does not keep the activity alive.
   */
  protected final WeakReference<gold>	activityRef;
  protected final String	placementName;
  protected boolean	enabled = false;
  protected boolean	isVideoAdAvailable = false;
  /**
   * Set on each open and attached to the later open, complete and failure counters. It is null
   * before the first open.
   */
  protected String initiationSource;
  MediationStrategy(WeakReference<gold> activityRef, final String placementName) {
    this.activityRef = activityRef;
    this.placementName = placementName;
  }

  public abstract String getName();

  public abstract void onResume(Activity activity);

  public abstract void onPause(Activity activity);

  public abstract void onDestroy(Activity activity);

  public boolean isVideoAdAvailable() {
    // Both flags must be set; disabling hides availability without clearing it.
    return this.enabled && this.isVideoAdAvailable;
  }

  abstract void checkAndSendAdAvailabilityChange(boolean currentVideoAdAvailability);

  public void enable() {
    Log.i("AdMediation", "enabled");
    this.enabled = true;
    // Re-sends the combined availability, so re-enabling reports the last known state.
    checkAndSendAdAvailabilityChange(isVideoAdAvailable());
  }

  public void disable() {
    this.enabled = false;
    Log.i("AdMediation", "disabled");
  }

  /**
   * Subclasses call this first, so initiationSource is set before the SDK reports show events.
   */
  void openRewardedVideo(String initiationSource, String customData) {
    this.initiationSource = initiationSource;
    //below mentioned code to track the adclick
    StatsController.sharedController()
        .sendCounterStats(activityRef.get().getApplicationContext(), "button", 1,
            "Ad", this.initiationSource, this.getName(), "", "");
  }

  public void onRewardedVideoAdOpened() {
    //send initiate
    StatsController.sharedController()
        .sendCounterStats(activityRef.get().getApplicationContext(), "ads", 1,
            "initiate", "", this.getName(), initiationSource, "");
  }

  public void onRewardedVideoAdClosed() {

  }

  public void onRewardReceived() {
    //send completes
    StatsController.sharedController()
        .sendCounterStats(activityRef.get().getApplicationContext(), "ads", 1,
            "complete", "", this.getName(), initiationSource, "");
  }

  public void onRewardedVideoAdFailedToLoad(String errorCode) {
    //send failure
    StatsController.sharedController()
        .sendCounterStats(activityRef.get().getApplicationContext(), "ads", 1,
            "failure", errorCode, this.getName(), initiationSource, "");
  }
}
