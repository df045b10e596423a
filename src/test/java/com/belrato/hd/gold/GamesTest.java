/*
 * Exercises the Play Games helper that gold creates at launch. It covers sign-in and sign-out,
 * achievements, the player stats sent to the game, sign-in results coming back as activity
 * results, and the check that waits for a Play Games update. Before each launch, setUp resets the
 * helper's statics that decide the update check. Tests read the helper and its GoogleApiClient by
 * reflection, install a Play Games package with chosen update times, and compare the native calls
 * logged by GameNatives.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private static final ConnectionResult RESOLUTION = new ConnectionResult(ConnectionResult.RESOLUTION_REQUIRED);

    private LocalServer server;
    private gold activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // These statics outlive a test, and AppHost.start does not clear them. Without this reset,
        // the update check would start from the last test's state.
        ReflectionHelpers.setStaticField(GameServicesHelper.class, "gamesAppLastUpdated", -1L);
        ReflectionHelpers.setStaticField(GameServicesHelper.class, "retriedLoginAfterGameUpdate", false);
        ReflectionHelpers.setStaticField(GameServicesHelper.class, "showAchievements", false);
        server = new LocalServer();
        server.answer(200);
        AppHost.pointAt(server);
        activity = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The game's calls, in order, but the identifiers sent from gold's start. */
    private static List<String> gameCalls() {
        // Copies and then clears the log, so each call returns only what the game received since
        // the previous call.
        List<String> calls = new ArrayList<>(GameNatives.CALLS);
        calls.removeIf(call -> call.startsWith("updateIdentifiers("));
        GameNatives.CALLS.clear();
        return calls;
    }

    @Test
    public void gameSignsInUsesAchievementsGetsStatsAndSignsOut() throws Exception {
        GoogleApiClient client = ReflectionHelpers.getStaticField(GameServicesHelper.class, "mGoogleApiClient");
        GamesClient games = Games.getGamesClient(client);
        assertTrue(GameServicesHelper.isGPlayAvailable());
        // Before sign-in an achievement call is refused and returns false.
        assertFalse(GameServicesHelper.unlockAchievement("a0"));

        GameServicesHelper.gPlayLogin();
        // Stats arrive after the login success, so waiting for them also covers the login call.
        AppHost.await(() -> !GameNatives.calls("gplayStats").isEmpty());
        assertTrue(GameServicesHelper.isGPlayConnected());
        assertEquals(List.of("gPlayLoginSuccess(" + games.getPlayerId() + ")",
                "gplayStats(-1.0,-1.0,0,-1.0,0,1,-1.0,-1.0,-1.0,-1.0)"), gameCalls());

        assertTrue(GameServicesHelper.revealAchievement("a1"));
        assertTrue(GameServicesHelper.unlockAchievement("a2"));
        assertTrue(GameServicesHelper.incrementAchievementProgress("a3", 2));
        // Increments add up: 2 then 3 leaves a3 at 5 steps, while a4 is set straight to 7.
        assertTrue(GameServicesHelper.incrementAchievementProgress("a3", 3));
        assertTrue(GameServicesHelper.setAchievementProgress("a4", 7));
        // The achievement calls only queue work on the main looper, so it is idled before the fake
        // client is read.
        AppHost.idle();
        assertEquals(Set.of("a1"), games.getRevealedAchievements());
        assertEquals(Set.of("a2"), games.getUnlockedAchievements());
        assertEquals(Map.of("a3", 5, "a4", 7), games.getAchievementSteps());

        GameServicesHelper.gPlayLogout();
        assertFalse(GameServicesHelper.isGPlayConnected());
        assertFalse(GameServicesHelper.revealAchievement("a1"));
        assertEquals(List.of("gPlayLogoutSuccess()"), gameCalls());

        // achievements asked for while signed out: sign-in first, then the screen opens
        GameServicesHelper.showGPlayAchievements();
        AppHost.await(() -> !GameNatives.calls("gPlayLoginSuccess").isEmpty());
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
        // The achievements screen is started for a result with request code 1002. Sign-in results
        // below come back on request code 9001.
        assertEquals(1002, shown.requestCode);

        // sign-in results as Android returns them after a resolution, and a failure without one
        gameCalls();
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(9001, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, null);
        // Any result code other than cancelled or sign-in failed maps to ERROR_SIGN_IN_UNKNOWN.
        activity.onActivityResult(9001, 42, null);
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
        AppHost.idle();
        // Each rejected sign-in result gives its error callback followed by a logout. A connection
        // failure with no resolution gives the logout first and then ERROR_NO_RESOLUTION.
        assertEquals(List.of("gPlayCallback(ERROR_SIGN_IN_USER_CANCELED)", "gPlayLogoutSuccess()",
                "gPlayCallback(ERROR_SIGN_IN_USER_FAILED)", "gPlayLogoutSuccess()",
                "gPlayCallback(ERROR_SIGN_IN_UNKNOWN)", "gPlayLogoutSuccess()",
                "gPlayLogoutSuccess()", "gPlayCallback(ERROR_NO_RESOLUTION)"), gameCalls());
    }

    @Test
    public void updateCheckWaitsForAnUpdateAndThenReconnectsOnce() throws Exception {
        GameServicesHelper helper = ReflectionHelpers.getField(activity, "gameServicesHelper");
        GoogleApiClient client = ReflectionHelpers.getStaticField(GameServicesHelper.class, "mGoogleApiClient");
        installPlayGames(100);
        // The first resolution-required failure only records Play Games' update time and returns
        // false. A second failure with the same time (100) returns true, meaning the helper waits
        // for an update instead of resolving.
        assertFalse(helper.checkForAppUpdateRequirement(RESOLUTION));
        assertTrue(helper.checkForAppUpdateRequirement(RESOLUTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds later the client has not reconnected, because the update time has not
        // changed.
        assertFalse(client.isConnecting() || client.isConnected());

        installPlayGames(200);
        // A newer update time (200) is what lets the helper reconnect after the delay.
        assertTrue(helper.checkForAppUpdateRequirement(RESOLUTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.await(() -> !GameNatives.calls("gplayStats").isEmpty());
        assertTrue(helper.checkForAppUpdateRequirement(RESOLUTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(client.isConnected());
        // A further failure after the update returns true but reconnects no more: one login
        // success in all.
        assertEquals(1, GameNatives.calls("gPlayLoginSuccess").size());
    }

    @Test
    public void otherFailuresAndMissingPlayGamesResetTheUpdateCheck() {
        GameServicesHelper helper = ReflectionHelpers.getField(activity, "gameServicesHelper");
        installPlayGames(100);
        assertFalse(helper.checkForAppUpdateRequirement(RESOLUTION));
        // Any other failure result resets the check, so the following resolution-required failure
        // starts over and returns false.
        assertFalse(helper.checkForAppUpdateRequirement(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED)));
        assertFalse(helper.checkForAppUpdateRequirement(RESOLUTION));
        shadowOf(activity.getPackageManager()).deletePackage("com.google.android.play.games");
        // With Play Games removed the check returns false. Reinstalling it starts a new count, so
        // the next failure again returns false.
        assertFalse(helper.checkForAppUpdateRequirement(RESOLUTION));
        installPlayGames(100);
        assertFalse(helper.checkForAppUpdateRequirement(RESOLUTION));
    }

    private void installPlayGames(long lastUpdateTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.play.games";
        // lastUpdateTime is the value the update check compares between calls. Installing again
        // replaces the package's info, which is how the tests simulate an update.
        info.lastUpdateTime = lastUpdateTime;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
