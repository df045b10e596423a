package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for AdMob's rewarded ad load callback (see com.google.android.gms.ads.MobileAds).
 */
public abstract class RewardedAdLoadCallback {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
