/*
 * Robolectric tests for AdMediator with IronSource (init type 2) and AdMob (init type 3), and for
 * RewardManager on its own. Results are checked through GameNatives.CALLS, the log of calls made
 * into the game, and through the stats queue. setUp clears IronSource's static fields and any
 * pending rewards, and points AppHost at a server answering 200. It then stores the pid "u1",
 * which the tests expect back as the ad user id, and launches the gold activity. adCalls returns
 * the log and clears it, so each assertion sees only the calls made since the previous one.
 */
package com.belrato.hd.gold.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrato.hd.gold.AppHost;
import com.belrato.hd.gold.GameNatives;
import com.belrato.hd.gold.LocalServer;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.gold;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.ironsource.mediationsdk.IronSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private LocalServer server;
    private ActivityController<gold> controller;
    private gold activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // These statics are reset so each test starts with no listener, no ad available and no
        // dynamic user id.
        ReflectionHelpers.setStaticField(IronSource.class, "listener", null);
        ReflectionHelpers.setStaticField(IronSource.class, "available", false);
        ReflectionHelpers.setStaticField(IronSource.class, "dynamicUserId", null);
        RewardManager.clearPendingRewards();
        server = new LocalServer();
        server.answer(200);
        AppHost.pointAt(server);
        AppHost.app().getSharedPreferences("Cocos2dxPrefsFile", 0).edit()
                .putString("mf:t:user_configuration_pid", "u1").commit();
        controller = AppHost.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The game's calls, in order, but the identifiers sent from gold's start. */
    private static List<String> adCalls() {
        // The log is copied before clearing, so the returned list is unaffected by the clear.
        List<String> calls = new ArrayList<>(GameNatives.CALLS);
        // updateIdentifiers calls, which come from the activity's own start, are dropped so only
        // ad calls are compared.
        calls.removeIf(call -> call.startsWith("updateIdentifiers("));
        GameNatives.CALLS.clear();
        return calls;
    }

    @Test
    public void ironSourceAdIsShownRewardedAndDisabledByPush() throws Exception {
        AdMediator.init(2, activity, "home");
        AppHost.idle();
        // A successful init reports availability exactly once.
        assertEquals(List.of("videoAdAvailabilityChange(true)"), adCalls());
        assertTrue(AdMediator.isVideoAdAvailable());

        // the ad covers the game while it plays
        AdMediator.openRewardedVideo("lobby", "4");
        // The user id comes from the stored pid. The "type" server parameter is the second
        // argument of openRewardedVideo.
        assertEquals("u1", IronSource.getDynamicUserId());
        assertEquals(Map.of("type", "4"), IronSource.getRewardedVideoServerParameters());
        // Pausing and resuming stands for the ad covering the game and closing. After it,
        // availability is reported again, followed by the watch-complete and reward-initiation
        // calls for type 4.
        controller.pause();
        AppHost.idle();
        controller.resume();
        AppHost.idle();
        assertEquals(List.of("videoAdAvailabilityChange(true)", "adVideoWatchComplete(4)", "rewardInitiationMessage(4)"), adCalls());

        // reward pushes: at once in front, summed on resume while paused, another user's dropped
        AdMediator.onVideoAdRewardReceived(activity, "u1", 500, 1, 1000, 4);
        AppHost.idle();
        // While the activity is in front, a reward goes straight to the game, with the "true" flag
        // added.
        assertEquals(List.of("videoAdReward(500,1,1000,true,4)"), adCalls());
        controller.pause();
        // While paused, the two rewards for "u1" are summed: 250 + 300 = 550 chips, keeping the
        // latest 3, 3000 and type 5. The 900 for "u2" is dropped because it is not the stored
        // user.
        AdMediator.onVideoAdRewardReceived(activity, "u1", 250, 2, 2000, 4);
        AdMediator.onVideoAdRewardReceived(activity, "u1", 300, 3, 3000, 5);
        AdMediator.onVideoAdRewardReceived(activity, "u2", 900, 4, 4000, 5);
        AppHost.idle();
        // Nothing reaches the game until the activity resumes.
        assertEquals(List.of(), adCalls());
        controller.resume();
        AppHost.idle();
        assertEquals(List.of("videoAdReward(550,3,3000,true,5)"), adCalls());

        AdMediator.disableAdsWithReason("Ads off", "Try later");
        AppHost.idle();
        // The title and message are passed on as they are, and the ad stops being available.
        assertEquals(List.of("disableAdsButtonWithReason(Ads off,Try later)"), adCalls());
        assertFalse(AdMediator.isVideoAdAvailable());
    }

    @Test
    public void adMobAdIsShownWithUserIdAndCustomData() throws Exception {
        AdMediator.init(3, activity, "ca-app-pub-0000000000000000/0000000000");
        AppHost.idle();
        assertEquals(List.of("videoAdAvailabilityChange(true)"), adCalls());

        AdMediator.openRewardedVideo("shop", "5");
        // The private current mediation and its first RewardedAd are reached by reflection to read
        // the verification options set on that ad.
        MediationStrategy mediation = ReflectionHelpers.getStaticField(AdMediator.class, "currentMediation");
        RewardedAd ad = ReflectionHelpers.<RewardedAd[]>getField(mediation, "rewardedAds")[0];
        ServerSideVerificationOptions options = ad.getServerSideVerificationOptions();
        assertEquals("u1", options.getUserId());
        assertEquals("5", options.getCustomData());
        controller.pause();
        AppHost.idle();
        controller.resume();
        AppHost.idle();
        assertEquals(List.of("videoAdAvailabilityChange(true)", "adVideoWatchComplete(5)", "rewardInitiationMessage(5)"), adCalls());
    }

    @Test
    public void failedShowAndLoadSendFailureStats() throws Exception {
        // opened before IronSource's first ad has loaded
        AdMediator.init(2, activity, "home");
        // Opening before any ad has loaded should leave an "Show Fail - No ads to show" row for
        // Ironsrc with placement lobby.
        AdMediator.openRewardedVideo("lobby", "1");
        // AdMob with no ad unit id: every load fails
        ReflectionHelpers.setStaticField(AdMediator.class, "currentMediation", null);
        AdMediator.init(3, activity, "");
        AppHost.idle();
        assertFalse(AdMediator.isVideoAdAvailable());
        Queue<String> rows = ReflectionHelpers.getField(StatsController.sharedController(), "statsFillQueue");
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("ads,1,failure,Show Fail - No ads to show,Ironsrc,lobby,")));
        // The AdMob load failure row carries code 1 and an empty placement.
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("ads,1,failure,1,AdMob,,")));
    }

    @Test
    public void rewardManagerSumsChipsSendsOnceAndKeepsTheType() {
        GameNatives.CALLS.clear();
        RewardManager.setType(7);
        // Nothing is queued and no reward is expected, so this call adds nothing to the log.
        RewardManager.sendRewardIfAvailable(activity);
        RewardManager.enqueueReward(100, 1, 10, true, 2);
        RewardManager.enqueueReward(50, 2, 20, false, 3);
        // The two queued rewards go out as one reward: 100 + 50 = 150 chips, with the last one's
        // 2, 20, false and type 3. The next call finds the queue empty and sends nothing.
        RewardManager.sendRewardIfAvailable(activity);
        RewardManager.sendRewardIfAvailable(activity);
        RewardManager.setType(4);
        RewardManager.setRewardExpected(true);
        // With a reward expected but none queued, only watch-complete and reward-initiation calls
        // for the set type 4 are made.
        RewardManager.sendRewardIfAvailable(activity);
        RewardManager.setRewardExpected(true);
        RewardManager.enqueueReward(30, 1, 5, true, 6);
        // With a reward expected and one queued, watch-complete uses the reward's own type 6
        // rather than 4, and is followed by the reward itself. Type 7 never appears in the log.
        RewardManager.sendRewardIfAvailable(activity);
        AppHost.idle();
        assertEquals(List.of("videoAdReward(150,2,20,false,3)", "adVideoWatchComplete(4)", "rewardInitiationMessage(4)",
                "adVideoWatchComplete(6)", "videoAdReward(30,1,5,true,6)"), adCalls());
    }
}
