/*
 * Connects a Google Play Games client to native game code. Connection and sign-in outcomes
 * reported to this helper become native callbacks posted to the GL thread, and static entry points
 * let the game sign in, sign out, open achievements and change achievement progress. The client
 * and the activity are held in static fields set by the constructor, so the static methods act on
 * whatever the most recent instance supplied; most of them check these fields and return early or
 * false when they are unset. An achievements request made while disconnected is remembered and
 * replayed in onConnected. checkForAppUpdateRequirement and onSignInCancelled work together to
 * retry sign-in after the Play Games app has been updated, using its last update time and a
 * five-second delayed reconnect.
 */
package com.belrato.hd.gold;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GameServicesHelper {

    /**
     * The Play Games app's lastUpdateTime, recorded on the first resolution-required failure; -1
     * means no update check is pending. Any other value makes onSignInCancelled retry instead of
     * reporting the cancellation.
     */
    private static long gamesAppLastUpdated = -1;
    /**
     * Static, so each new helper's constructor replaces the client, and the activity below, that
     * any earlier instance set.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static gold parentActivity;

    private static final int REQUEST_ACHIEVEMENTS = 1002;
    private static final long DELAYED_LOGIN_TIME = 5000; // 5 seconds
    /**
     * Created when the class initializes, on that thread's Looper; the delayed reconnects run
     * there.
     */
    private static final Handler handler = new Handler();
    /**
     * Limits the reconnect after a detected Play Games update to one attempt until gPlayLogin
     * resets it.
     */
    private static boolean retriedLoginAfterGameUpdate = false;
    /**
     * Set when achievements are asked for before the client is connected, so onConnected can open
     * them after sign-in. processGPlayCallback, onConnectionSuspended, gPlayLogout and onConnected
     * clear it.
     */
    private static boolean showAchievements = false;

    // Implemented in native code.
    private static native void nativeGPlayCallback(String data);

    private static native void nativeGPlayLoginSuccess(String pid);

    private static native void nativeGPlayLogoutSuccess();

    private static native void nativeGplayStats(String averageSessionLength, String churnProbability, String daysSinceLastPlayed, String highSpenderProbability, String numberOfPurchases, String numberOfSessions, String sessionPercentile, String spendPercentile, String spendProbability, String totalSpendNext28Days);

    /**
     * Stores both arguments in the shared static fields; the static API depends on this having
     * run.
     */
    public GameServicesHelper(GoogleApiClient apiClient, gold activity) {
        mGoogleApiClient = apiClient;
        parentActivity = activity;
    }

    /**
     * Acts only on the achievements screen result. A reconnect-required result disconnects and
     * reports logout to native code, or reports an error when there is no client. A normal exit or
     * a cancel is only logged, and any other result code reports ERROR_SHOW_ACHIEVEMENTS.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent extra) {

        if (parentActivity == null) {
            return;
        }
        if (requestCode == REQUEST_ACHIEVEMENTS) {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                if (null != mGoogleApiClient) {
                    Log.d("AYUSH", "reconnecting show achievements");
                    try {
                        mGoogleApiClient.disconnect();
                    } catch (RuntimeException e) {
                        Log.w("AYUSH", "Error occurred while disconnecting to Game Services", e);
                    }
                    parentActivity.runOnGLThread(new Runnable() {
                        public void run() {
                            nativeGPlayLogoutSuccess();
                        }
                    });
                } else {
                    parentActivity.runOnGLThread(new Runnable() {
                        public void run() {
                            processGPlayCallback("ERROR_SHOW_ACHIEVEMENTS");
                        }
                    });
                }
            } else if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                Log.d("AYUSH", "show achievements activity exited");
            } else {
                parentActivity.runOnGLThread(new Runnable() {
                    public void run() {
                        processGPlayCallback("ERROR_SHOW_ACHIEVEMENTS");
                    }
                });
            }
        }
    }

    public void onConnected() {
        if (parentActivity == null) {
            return;
        }
        // The player id is read on the calling thread while the client is connected; only the
        // native notification is posted to the GL thread.
        final String gPLayPlayerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        parentActivity.runOnGLThread(new Runnable() {
            public void run() {
                nativeGPlayLoginSuccess(gPLayPlayerId);
            }
        });
        // Replays an achievements request that arrived before the connection completed; the flag
        // is cleared first so the request is not repeated.
        if (showAchievements) {
            showAchievements = false;
            showGPlayAchievements();
        }
    }

    public void onConnectionFailed() {
        if (parentActivity == null) {
            return;
        }
        // Native code is told about the logout first and the error callback second, the reverse of
        // the sign-in failure paths below.
        parentActivity.runOnGLThread(new Runnable() {
            public void run() {
                nativeGPlayLogoutSuccess();
                processGPlayCallback("ERROR_NO_RESOLUTION");
            }
        });
    }

    public void onConnectionSuspended() {
        // Drops a pending achievements request, so a later reconnect does not open the screen on
        // its own.
        showAchievements = false;
    }

    public void onSignInFailed() {
        if (parentActivity == null) {
            return;
        }
        parentActivity.runOnGLThread(new Runnable() {
            public void run() {
                processGPlayCallback("ERROR_SIGN_IN_USER_FAILED");
                nativeGPlayLogoutSuccess();
            }
        });
    }

    public void onSignInCancelled() {
        if (parentActivity == null) {
            return;
        }
        // A stored Play Games update time means a resolution-required failure was recorded. In
        // that case the cancellation is not reported; the client reconnects five seconds later
        // instead.
        if (gamesAppLastUpdated != -1) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        mGoogleApiClient.reconnect();
                    } catch (RuntimeException e) {
                        Log.w("AYUSH", "Error occurred while connecting to Game Services", e);
                    }
                }
            }, DELAYED_LOGIN_TIME);
        } else {
            parentActivity.runOnGLThread(new Runnable() {
                public void run() {
                    processGPlayCallback("ERROR_SIGN_IN_USER_CANCELED");
                    nativeGPlayLogoutSuccess();
                }
            });
        }
    }

    public void onSignInUnknownError() {
        if (parentActivity == null) {
            return;
        }
        parentActivity.runOnGLThread(new Runnable() {
            public void run() {
                processGPlayCallback("ERROR_SIGN_IN_UNKNOWN");
                nativeGPlayLogoutSuccess();
            }
        });
    }

    public static boolean isGPlayAvailable() {
        // True as soon as a client has been supplied, whether or not it is connected.
        return mGoogleApiClient != null;
    }

    public static boolean isGPlayConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Sets the pending flag first. If the client is connected, it clears the flag and opens the
     * achievements intent with REQUEST_ACHIEVEMENTS. If the client is idle, it starts gPlayLogin
     * and leaves the flag for onConnected. If the client is already connecting or is null, the
     * flag just stays set.
     */
    public static void showGPlayAchievements() {

        Log.i("AYUSH", "show Achievements ");
        if (parentActivity == null) {
            return;
        }
        showAchievements = true;
        try {
            if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                showAchievements = false;
                parentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
            } else if (null != mGoogleApiClient && !mGoogleApiClient.isConnecting()) {
                gPlayLogin();
            }

        } catch (RuntimeException e) {
            showAchievements = false;
            Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
        }
    }

    /**
     * Returns true once the reveal is posted to the UI thread, not once it succeeds; errors inside
     * the posted task are only logged.
     */
    public static boolean revealAchievement(final String achievementId) {
        Log.i("AYUSH", "revealAchievement " + achievementId);
        if (parentActivity == null || mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return false;
        }
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Games.Achievements.reveal(mGoogleApiClient, achievementId);
                } catch (RuntimeException e) {
                    Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                }
            }
        });
        return true;
    }

    /**
     * percentage is passed as the number of steps to add, not as a fraction, and the true result
     * again means only that the call was posted.
     */
    public static boolean incrementAchievementProgress(final String achievementId, final int percentage) {
        Log.i("AYUSH", "incrementAchievementProgress " + achievementId + " " + percentage);
        if (parentActivity == null || mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return false;
        }
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Games.Achievements.increment(mGoogleApiClient, achievementId,
                            percentage);
                } catch (RuntimeException e) {
                    Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                }
            }
        });
        return true;
    }

    /**
     * Unlike the increment method, this sets the absolute step count to percentage.
     */
    public static boolean setAchievementProgress(final String achievementId, final int percentage) {
        Log.i("AYUSH", "setAchievementProgress " + achievementId + " " + percentage);
        if (parentActivity == null || mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return false;
        }
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Games.Achievements.setSteps(mGoogleApiClient, achievementId, percentage);
                } catch (RuntimeException e) {
                    Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                }
            }
        });
        return true;
    }

    /**
     * Same contract as the other achievement calls: false when disconnected, true once the unlock
     * is posted.
     */
    public static boolean unlockAchievement(final String achievementId) {
        Log.i("AYUSH", "unlockAchievement " + achievementId);
        if (parentActivity == null || mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return false;
        }
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Games.Achievements.unlock(mGoogleApiClient, achievementId);
                } catch (RuntimeException e) {
                    Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                }
            }
        });
        return true;
    }

    /**
     * The native error paths funnel through here, which also cancels any pending achievements
     * request.
     */
    public static void processGPlayCallback(String callbackId) {
        showAchievements = false;
        nativeGPlayCallback(callbackId);
    }

    /**
     * Resets the update-retry state so each explicit login starts a fresh check. connect is posted
     * to the UI thread only when the client is neither connected nor connecting.
     */
    public static void gPlayLogin() {
        Log.i("AYUSH", "GPlayLogin");
        gamesAppLastUpdated = -1;
        retriedLoginAfterGameUpdate = false;
        if (null != mGoogleApiClient && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mGoogleApiClient.connect();
                    } catch (RuntimeException e) {
                        Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                    }
                }
            });
        }
    }

    /**
     * Signs out and disconnects only when connected, then notifies native code directly on the
     * calling thread rather than through the GL thread.
     */
    public static void gPlayLogout() {
        showAchievements = false;
        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
            Log.i("AYUSH", "gplay logout");
            try {
                Games.signOut(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                nativeGPlayLogoutSuccess();
            } catch (RuntimeException e) {
                Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
            }
        }
    }

    /**
     * Returns true when a resolution-required failure should be held back for a retry. For
     * example, if the first failure sees lastUpdateTime 1000, it stores 1000 and returns false. A
     * later failure still at 1000 returns true. One at 2000 schedules a single reconnect after
     * 5000 ms and returns true, and later ones return true without scheduling again. Any other
     * error code, or a missing Play Games package, resets the stored time to -1 and returns false.
     */
    public boolean checkForAppUpdateRequirement(final ConnectionResult connectionResult) {
        if (connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
            try {
                PackageInfo appInfo = parentActivity.getPackageManager().getPackageInfo("com.google.android.play.games", 0);
                Log.i("AYUSH", "Last update " + appInfo.lastUpdateTime);
                if (gamesAppLastUpdated != -1) {
                    if (appInfo.lastUpdateTime <= gamesAppLastUpdated) {
                        Log.i("AYUSH", "User did not update the games version");
                        return true;
                    }
                    Log.i("AYUSH", "User updated the games version but still getting here");
                    if (!retriedLoginAfterGameUpdate) {
                        retriedLoginAfterGameUpdate = true;
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    mGoogleApiClient.reconnect();
                                } catch (RuntimeException e) {
                                    Log.w("AYUSH", "Error occurred while conecting to Game Services", e);
                                }
                            }
                        }, DELAYED_LOGIN_TIME);
                    }
                    return true;
                } else {
                    gamesAppLastUpdated = appInfo.lastUpdateTime;
                }
            } catch (PackageManager.NameNotFoundException e) {
                gamesAppLastUpdated = -1;
                Log.w("AYUSH", "Gplay games package not found");
            }
        } else {
            gamesAppLastUpdated = -1;
        }
        return false;
    }

    public void checkPlayerStats() {
        // Passing false lets the library return cached stats instead of forcing a reload.
        PendingResult<Stats.LoadPlayerStatsResult> result = Games.Stats.loadPlayerStats(mGoogleApiClient, false);

        result.setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
            @Override
            public void onResult(Stats.LoadPlayerStatsResult result) {
                Cocos2dxHelper.getStringForKey("mf:t:user_configuration_pid", "");
                final Status status = result.getStatus();

                // On success, every stat is converted with String.valueOf and sent to native code
                // on the GL thread. Null stats send nothing, and a failed status is only logged.
                if (status.isSuccess()) {
                    final PlayerStats stats = result.getPlayerStats();
                    if (null != stats) {
                        if (parentActivity == null) {
                            return;
                        }
                        parentActivity.runOnGLThread(new Runnable() {
                            public void run() {
                                nativeGplayStats(String.valueOf(stats.getAverageSessionLength()), String.valueOf(stats.getChurnProbability()), String.valueOf(stats.getDaysSinceLastPlayed()), String.valueOf(stats.getHighSpenderProbability()), String.valueOf(stats.getNumberOfPurchases()), String.valueOf(stats.getNumberOfSessions()), String.valueOf(stats.getSessionPercentile()), String.valueOf(stats.getSpendPercentile()), String.valueOf(stats.getSpendProbability()), String.valueOf(stats.getTotalSpendNext28Days()));
                            }
                        });
                    }
                } else {
                    Log.d("AYUSH", "Failed to fetch Stats Data status: " + status.getStatusMessage());
                }
            }
        });
    }
}
