package com.belrato.hd.gold.ads;

import android.os.Bundle;

import com.belrato.hd.gold.gold;

// This is done to queue multiple reward or send type if no reward recieved
class RewardManager {
    /**
     * Chips accumulate across rewards until they are sent; every other field keeps only the latest
     * value.
     */
    private static long chips;
    private static int progress;
    private static long timestamp;
    private static boolean videoAdAvailability;
    private static boolean rewardExpected;
    private static int type;

    /**
     * This is not a queue: two rewards received before a send arrive as one summed reward.
     */
    static synchronized void enqueueReward(long chips, int progress, long timestamp,
                                           boolean videoAdAvailability, int type) {
        RewardManager.chips += chips;
        RewardManager.progress = progress;
        RewardManager.timestamp = timestamp;
        RewardManager.videoAdAvailability = videoAdAvailability;
        RewardManager.type = type;
    }

    /**
     * If reward message received from pn or ad is watched enough to get reward
     */
    static synchronized void sendRewardIfAvailable(gold activity) {
        Bundle messageData = new Bundle();
        messageData.putInt("type", type);
        // A completed watch is reported whether or not chips have arrived.
        if(rewardExpected) {
            Utils.runOnGLThread(Utils.RunCommand.AD_VIDEO_WATCH_COMPLETE, messageData, activity);
        }
        if (chips > 0) {
            //If rewards are available we send it
            messageData.putLong("chips", chips);
            messageData.putInt("progress", progress);
            messageData.putLong("timestamp", timestamp);
            messageData.putBoolean("videoAdAvailability", videoAdAvailability);
            Utils.runOnGLThread(Utils.RunCommand.VIDEO_AD_REWARD, messageData, activity);
        } else if (rewardExpected) {
            //Else if the ad was watched but no reward has arrived yet we send the initiation message.
            Utils.runOnGLThread(Utils.RunCommand.SEND_REWARD_INITIATION_MESSAGE, messageData, activity);
        }
        // All state is reset after any call, even one that sent nothing, so a type set before
        // opening an ad is lost if a resume happens first.
        chips = 0;
        progress = 0;
        timestamp = 0;
        videoAdAvailability = false;
        rewardExpected = false;
        type = 0;
    }

    //Reward to the user expected to be send after an ad is watched
    static void setRewardExpected(boolean rewardExpected) {
        RewardManager.rewardExpected = rewardExpected;
    }

    static void setType(int type) {
        RewardManager.type = type;
    }

    public static void clearPendingRewards() {
        chips = 0;
        progress = 0;
        timestamp = 0;
        videoAdAvailability = false;
        rewardExpected = false;
        type = 0;
    }
}
