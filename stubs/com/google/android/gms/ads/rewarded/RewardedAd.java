package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for AdMob's rewarded ad (see com.google.android.gms.ads.MobileAds): a load with an ad
 * unit id succeeds, one without fails as an invalid request; a loaded ad shows once (opened,
 * reward earned, closed), any other show fails.
 */
public class RewardedAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private ServerSideVerificationOptions options;
    private boolean loaded;
    private boolean shown;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public ServerSideVerificationOptions getServerSideVerificationOptions() {
        return options;
    }

    public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                // Any non-empty ad unit id loads here, with no network request and no fill
                // failure, unlike AdMob.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onRewardedAdFailedToLoad(RewardedAdLoadCallback.ERROR_CODE_INVALID_REQUEST);
                } else {
                    loaded = true;
                    callback.onRewardedAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded && !shown;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(RewardedAdCallback.ERROR_CODE_NOT_READY);
            return;
        }
        if (shown) {
            callback.onRewardedAdFailedToShow(RewardedAdCallback.ERROR_CODE_AD_REUSED);
            return;
        }
        shown = true;
        handler.post(new Runnable() {
            public void run() {
                callback.onRewardedAdOpened();
                // The reward is always type reward and amount 1, where AdMob gives the reward set
                // for the ad unit.
                callback.onUserEarnedReward(new RewardItem() {
                    public String getType() {
                        return "reward";
                    }

                    public int getAmount() {
                        return 1;
                    }
                });
                callback.onRewardedAdClosed();
            }
        });
    }

    /**
     * Gives this class's own name, not the name of a mediation adapter.
     */
    public String getMediationAdapterClassName() {
        return RewardedAd.class.getName();
    }
}
