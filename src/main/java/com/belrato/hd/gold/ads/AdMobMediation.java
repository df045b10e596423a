/*
 * Rewarded-video strategy built on Google Mobile Ads that keeps a small pool of preloaded ads. The
 * constructor only starts SDK initialization. When that completes, the strategy becomes enabled,
 * the pool is sized by BelratoConfigs.ADMOB_CACHE_QUANTITY, and every slot is loaded. Each slot's
 * load callback carries its index, so a successful load marks ads available and notifies native
 * code. Showing picks the first loaded slot and reattaches server-side verification with the user
 * id and custom data. Show events feed the shared stats and reward hooks, and closing an ad
 * refills any empty or unloaded slot.
 */
package com.belrato.hd.gold.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.ironsource.mediationsdk.IronSource;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.BelratoConfigs;
import com.belrato.hd.gold.gold;

import java.lang.ref.WeakReference;

public class AdMobMediation extends MediationStrategy {
  private static final String TAG = "AdMediation:AdMob";

  private static final String APP_KEY_ADMOB = "com.google.android.gms.ads.APPLICATION_ID";

  /**
   * Null until SDK init completes; the slots are filled by loadRewardedVideoAd.
   */
  private RewardedAd[] rewardedAds;
  AdMobMediation(final WeakReference<gold> activityRef, final String placementName) throws PackageManager.NameNotFoundException {
    super(activityRef, placementName);

    // enabled stays false until this callback runs, so availability queries and notifications stay
    // silent until then.
    MobileAds.initialize(activityRef.get(), new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
        AdMobMediation.this.enabled = true;
        StatsController.sharedController()
            .sendCounterStats(activityRef.get().getApplicationContext(), "debug", 1,
                "ads_debug", "sdk_init_done", placementName, AdMobMediation.this.getName(), "");

        Log.i(TAG, "initialized with " + placementName);

        // Allocated inside the init callback, so a fresh array replaces any slots that existed
        // before.
        AdMobMediation.this.rewardedAds = new RewardedAd[BelratoConfigs.ADMOB_CACHE_QUANTITY];

        AdMobMediation.this.loadRewardedVideoAd();
      }
    });
  }

  /**
   * Creates a new ad object each call. The load result arrives later at a callback tagged with
   * this slot's index.
   */
  public RewardedAd createAndLoadRewardedAd(int index) {
    RewardedAd rewardedAd = new RewardedAd(activityRef.get(), this.placementName);
    // Custom data is empty at load time; the real value is attached just before showing.
    rewardedAd.setServerSideVerificationOptions(getServerSideVerificationOptions(""));
    RewardedAdLoadCallback adLoadCallback = getRewardedAdLoadCallback(index);
    AdRequest adRequest = new AdRequest.Builder().build();
    rewardedAd.loadAd(adRequest, adLoadCallback);
    return rewardedAd;
  }

  private ServerSideVerificationOptions getServerSideVerificationOptions(String customData) {
    // Reads the stored user id, or "" if none is stored.
    String userId = gold.getStringForKey(activityRef.get(), "mf:t:user_configuration_pid", "");
    ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
            .setUserId(userId)
            .setCustomData(customData)
            .build();
    return options;
  }


  @Override
  public String getName() {
    return "AdMob";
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

  }

  private void loadRewardedVideoAd() {
    for(int i = 0; i < BelratoConfigs.ADMOB_CACHE_QUANTITY; i++) {
      RewardedAd rewardedAd = rewardedAds[i];
      // Reloads a slot only if it was never created or is not loaded. For example, in a pool of 3
      // where only slot 1 is loaded, slots 0 and 2 are reloaded.
      if (rewardedAd == null || !rewardedAd.isLoaded()) {
        Log.i(TAG, "Loading ad");
        rewardedAds[i] = createAndLoadRewardedAd(i);
      } else {
        Log.i(TAG, "Video already loaded!");
      }
    }
  }

  @Override
  void checkAndSendAdAvailabilityChange(boolean currentVideoAdAvailability) {

    // Nothing is sent while disabled. Unlike the IronSource strategy, every change is forwarded
    // with no capping check.
    if (!enabled) {
      return;
    }
    Bundle	messageData	= new Bundle();
    messageData.putBoolean("videoAdAvailability",
        currentVideoAdAvailability);
    Utils.runOnGLThread(Utils.RunCommand.VIDEO_AD_AVAILABILITY_CHANGE,	messageData, activityRef.get());
  }

  @Override
  void openRewardedVideo(final String initiationSource, final String customData) {
    super.openRewardedVideo(initiationSource, customData);
    final gold activity = activityRef.get();
    // Does nothing if the activity is gone or the strategy is disabled, but the click counter in
    // super has already been sent.
    if(activity != null && this.enabled) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          boolean showedVideo = false;
          // Show the first cached ad that has finished loading
          for(int i = 0; i < BelratoConfigs.ADMOB_CACHE_QUANTITY; i++) {
            if (rewardedAds[i].isLoaded() && activity != null) {
              // The custom data, which holds the reward type string, is set just before show so
              // the server-side verification carries it.
              rewardedAds[i].setServerSideVerificationOptions(getServerSideVerificationOptions(customData));
              rewardedAds[i].show(activity, getRewardedAdCallback());
              showedVideo = true;
              break;
            }
          }
          // Shows a toast when no slot has finished loading.
          if(!showedVideo) {
            Toast.makeText(activity, "No Ads to view currently check again in sometime", Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  }

  public RewardedAdCallback getRewardedAdCallback() {
    // Creates a new callback for each show. It holds the mediation only weakly.
    return new MyRewardedAdCallback(this);
  }

  static class MyRewardedAdCallback extends RewardedAdCallback {
    /**
     * If the mediation has been collected, events from the SDK are ignored.
     */
    private WeakReference<AdMobMediation> mediationWeakReference;
    public MyRewardedAdCallback(AdMobMediation adMobMediation) {
      super();
      this.mediationWeakReference = new WeakReference<>(adMobMediation);
    }

    private AdMobMediation getMediation() {
      if(this.mediationWeakReference != null) {
        return mediationWeakReference.get();
      }
      return null;
    }

    @Override
    public void onRewardedAdOpened() {
      AdMobMediation mediation = getMediation();
      if(mediation != null) {
        mediation.onRewardedVideoAdOpened();
      }
    }

    @Override
    public void onRewardedAdClosed() {
      AdMobMediation mediation = getMediation();
      if(mediation != null) {
        mediation.onRewardedVideoAdClosed();
      }
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
      AdMobMediation mediation = getMediation();
      if(mediation != null) {
        mediation.onRewarded(rewardItem);
      }
    }

    @Override
    public void onRewardedAdFailedToShow(int errorCode) {
      AdMobMediation mediation = getMediation();
      if(mediation != null) {
        // A show failure goes through the same path as a load failure. It sends the failure
        // counter with the numeric code as text and clears availability.
        mediation.onRewardedVideoAdFailedToLoad(errorCode);
      }
    }
  }

  public RewardedAdLoadCallback getRewardedAdLoadCallback(int index) {
    return new MyRewardedAdLoadCallback(this, index);
  }

  static class MyRewardedAdLoadCallback extends RewardedAdLoadCallback {
    private WeakReference<AdMobMediation> mediationWeakReference;
    /**
     * The slot this load belongs to, passed back on success.
     */
    private int index;
    public MyRewardedAdLoadCallback(AdMobMediation adMobMediation, int index) {
      super();
      this.mediationWeakReference = new WeakReference<>(adMobMediation);
      this.index = index;
    }

    private AdMobMediation getMediation() {
      if(this.mediationWeakReference != null) {
        return mediationWeakReference.get();
      }
      return null;
    }

    @Override
    public void onRewardedAdLoaded() {
      AdMobMediation mediation = getMediation();
      if(mediation != null) {
        mediation.onRewardedVideoAdLoaded(index);
      }
    }

    @Override
    public void onRewardedAdFailedToLoad(int errorCode) {
      AdMobMediation mediation = getMediation();
      if(mediation != null) {
        mediation.onRewardedVideoAdFailedToLoad(errorCode);
      }
    }
  }

  public void onRewarded(RewardItem rewardItem) {
    super.onRewardReceived();
    Log.i(TAG, "onVideoAdRewarded");
    // Only marks a reward as expected. Delivery happens at the next
    // RewardManager.sendRewardIfAvailable, for example on resume.
    RewardManager.setRewardExpected(true);
  }

  @Override
  public void onRewardedVideoAdClosed() {
    Log.i(TAG, "onRewardedVideoAdClosed");
    // Closing an ad triggers a refill of the pool.
    checkAndLoadRewardedVideoAd();
  }

  public void onRewardedVideoAdFailedToLoad(int errorCode) {
    super.onRewardedVideoAdFailedToLoad(String.valueOf(errorCode));
    Log.e(TAG, "onRewardedVideoAdFailedToLoad " + errorCode);
    // Any slot's failure clears the flag whatever the other slots' state, until a later successful
    // load sets it again.
    isVideoAdAvailable = false;
  }

  public void checkAndLoadRewardedVideoAd() {
    loadRewardedVideoAd();
  }

  public void onRewardedVideoAdLoaded(int index) {
    // Each successful load sets availability and notifies native code.
    isVideoAdAvailable = true;
    checkAndSendAdAvailabilityChange(true);
    Log.i(TAG, "onRewardedVideoAdLoaded from " + rewardedAds[index].getMediationAdapterClassName());
  }
}
