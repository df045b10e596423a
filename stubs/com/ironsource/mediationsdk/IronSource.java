package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Map;

/**
 * Stand-in for IronSource's SDK (not served; an ad service is not rebuilt). It shows no real ad
 * and sends nothing: init with an app key loads one ad, a show plays it through the listener
 * (opened, started, ended, rewarded, closed) and loads the next; a show with nothing loaded
 * fails. No placement caps are configured here.
 */
public class IronSource {

    public enum AD_UNIT { REWARDED_VIDEO }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static RewardedVideoListener listener;
    private static boolean available;
    private static String dynamicUserId;
    private static Map<String, String> serverParameters;

    /**
     * The activity and the ad units are ignored; any non-empty app key loads one ad on the main
     * looper.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        if (appKey != null && !appKey.isEmpty()) {
            loadAd();
        }
    }

    private static void loadAd() {
        handler.post(new Runnable() {
            public void run() {
                available = true;
                if (listener != null) {
                    listener.onRewardedVideoAvailabilityChanged(true);
                }
            }
        });
    }

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void removeRewardedVideoListener() {
        listener = null;
    }

    /**
     * Lifecycle calls do nothing here.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static boolean isRewardedVideoAvailable() {
        return available;
    }

    /**
     * Never capped here, where IronSource applies the caps set for the placement.
     */
    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    public static void setDynamicUserId(String userId) {
        dynamicUserId = userId;
    }

    public static String getDynamicUserId() {
        return dynamicUserId;
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
        serverParameters = parameters;
    }

    public static Map<String, String> getRewardedVideoServerParameters() {
        return serverParameters;
    }

    public static void showRewardedVideo(final String placementName) {
        final RewardedVideoListener shownTo = listener;
        if (shownTo == null) {
            return;
        }
        if (!available) {
            shownTo.onRewardedVideoAdShowFailed(new IronSourceError("Show Fail - No ads to show"));
            return;
        }
        available = false;
        handler.post(new Runnable() {
            public void run() {
                shownTo.onRewardedVideoAdOpened();
                shownTo.onRewardedVideoAvailabilityChanged(false);
                shownTo.onRewardedVideoAdStarted();
                shownTo.onRewardedVideoAdEnded();
                shownTo.onRewardedVideoAdRewarded(new Placement(placementName));
                shownTo.onRewardedVideoAdClosed();
                loadAd();
            }
        });
    }
}
