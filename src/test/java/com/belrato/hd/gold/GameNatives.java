/*
 * Replaces the app's native entry points with Robolectric shadows that log each call as text. The
 * log is one static, thread-safe list shared by all shadows, so calls from any thread land in it
 * in order. Tests read it through calls or copy it whole, and AppHost.start clears it between
 * tests.
 */
package com.belrato.hd.gold;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shadows of the game's native methods (the game's side is not in this repo): each call is
 * recorded as "name(arg,arg)" in CALLS, in order. Registered in robolectric.properties.
 */
public class GameNatives {

    /**
     * A CopyOnWriteArrayList lets background threads add calls while a test iterates the list on
     * the main thread.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // Arguments are appended with their string form and joined by commas with no spaces,
            // so a null argument shows as "null". For example, record("a", 1, null) gives
            // "a(1,null)".
            call.append(i == 0 ? "" : ",").append(args[i]);
        }
        CALLS.add(call.append(')').toString());
    }

    /** The recorded calls whose name is name. */
    public static List<String> calls(String name) {
        // Returns a fresh snapshot of the matches, so later calls do not change a list a test
        // already holds.
        List<String> found = new CopyOnWriteArrayList<>();
        for (String call : CALLS) {
            // Matching on the name plus "(" keeps a name from also matching longer names that
            // start with it.
            if (call.startsWith(name + "(")) {
                found.add(call);
            }
        }
        return found;
    }

    @Implements(gold.class)
    public static class Gold extends org.robolectric.shadows.ShadowActivity {
        @Implementation
        protected static void nativeUpdateIdentifiers(String identifiers) { record("updateIdentifiers", identifiers); }

        @Implementation
        protected static void nativeShowChipsGiftPopup(String title, String payLoad, String nativeAdId, String subTitle, String source) {
            record("showChipsGiftPopup", title, payLoad, nativeAdId, subTitle, source);
        }

        @Implementation
        protected static void nativeShowInvite(String param1, String param2, String param3) { record("showInvite", param1, param2, param3); }

        @Implementation
        protected static void nativeShowPaytmOrderStatusPopup(String merchantId, String orderId, String amount, String message) {
            record("showPaytmOrderStatusPopup", merchantId, orderId, amount, message);
        }

        @Implementation
        protected static void nativeHandleResult(String result, String packageId, String orderId) { record("handleResult", result.trim(), packageId, orderId); }

        @Implementation
        protected static void nativeFinishPurchaseFlow(String packageId, String result, String orderId) { record("finishPurchaseFlow", packageId, result, orderId); }

        @Implementation
        protected static void nativeTrackPaymentStartTime() { record("trackPaymentStartTime"); }

        @Implementation
        protected static void nativeOrderProcessing(boolean appload, String packageId, String errorCode) { record("orderProcessing", appload, packageId, errorCode); }

        @Implementation
        public static String getHash(String pid, String dataString, String signature) { return "hash-of-" + pid; }
    }

    /**
     * Shadows the static natives of the Play Games helper, so sign-in, sign-out and stats reach
     * the same log as gold's own calls.
     */
    @Implements(GameServicesHelper.class)
    public static class Games {
        @Implementation
        protected static void nativeGPlayCallback(String data) { record("gPlayCallback", data); }

        @Implementation
        protected static void nativeGPlayLoginSuccess(String pid) { record("gPlayLoginSuccess", pid); }

        @Implementation
        protected static void nativeGPlayLogoutSuccess() { record("gPlayLogoutSuccess"); }

        @Implementation
        protected static void nativeGplayStats(String averageSessionLength, String churnProbability, String daysSinceLastPlayed, String highSpenderProbability, String numberOfPurchases, String numberOfSessions, String sessionPercentile, String spendPercentile, String spendProbability, String totalSpendNext28Days) {
            record("gplayStats", averageSessionLength, churnProbability, daysSinceLastPlayed, highSpenderProbability, numberOfPurchases, numberOfSessions, sessionPercentile, spendPercentile, spendProbability, totalSpendNext28Days);
        }
    }

    /**
     * Shadows the ad helper's static callbacks into the game. These include one reporting a
     * reward's chips, progress, timestamp and type.
     */
    @Implements(com.belrato.hd.gold.ads.Utils.class)
    public static class Ads {
        @Implementation
        protected static void disableAdsButtonWithReason(String title, String desc) { record("disableAdsButtonWithReason", title, desc); }

        @Implementation
        protected static void nativeOnVideoAdAvailabilityChange(boolean videoAdAvailability) { record("videoAdAvailabilityChange", videoAdAvailability); }

        @Implementation
        protected static void nativeOnVideoAdReward(long chips, int progress, long timestamp, boolean videoAdAvailability, int type) {
            record("videoAdReward", chips, progress, timestamp, videoAdAvailability, type);
        }

        @Implementation
        protected static void nativeSendRewardInitiationMessage(int type) { record("rewardInitiationMessage", type); }

        @Implementation
        protected static void nativeSendAdVideoWatchComplete(int type) { record("adVideoWatchComplete", type); }
    }
}
