package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;

/**
 * Stand-in for Play Games' entry points (see GamesClient): the API to add to a GoogleApiClient
 * and the Players, Achievements and Stats calls the app makes, served by that stand-in client.
 */
public final class Games {

    static final Api.ClientKey<GamesClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Games.API",
            new Api.AbstractClientBuilder<GamesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public GamesClient buildClient(Context context, Looper looper, ClientSettings settings,
                                               Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks callbacks,
                                               GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new GamesClient(context, looper, callbacks);
                }
            }, CLIENT_KEY);

    public static GamesClient getGamesClient(GoogleApiClient apiClient) {
        return apiClient.getClient(CLIENT_KEY);
    }

    public static final Players Players = new Players() {
        @Override
        public String getCurrentPlayerId(GoogleApiClient apiClient) {
            return getGamesClient(apiClient).getPlayerId();
        }
    };

    public static final Achievements Achievements = new Achievements() {
        @Override
        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            // Only a bare action intent here, where Play Games gives an intent that opens its own
            // achievements screen.
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        @Override
        public void reveal(GoogleApiClient apiClient, String id) {
            getGamesClient(apiClient).revealed.add(id);
        }

        @Override
        public void unlock(GoogleApiClient apiClient, String id) {
            getGamesClient(apiClient).unlocked.add(id);
        }

        @Override
        public void increment(GoogleApiClient apiClient, String id, int numSteps) {
            GamesClient client = getGamesClient(apiClient);
            Integer current = client.steps.get(id);
            // Steps add up with no cap and never unlock the achievement, where Play Games unlocks
            // it once its total steps are reached.
            client.steps.put(id, (current == null ? 0 : current) + numSteps);
        }

        @Override
        public void setSteps(GoogleApiClient apiClient, String id, int numSteps) {
            GamesClient client = getGamesClient(apiClient);
            Integer current = client.steps.get(id);
            client.steps.put(id, Math.max(current == null ? 0 : current, numSteps));
        }
    };

    public static final Stats Stats = new Stats() {
        @Override
        public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient apiClient, boolean forceReload) {
            // The session count is the number of connects made on this client; the other stats are
            // unset or zero and forceReload is ignored, unlike Play Games, which reads them from
            // its server.
            final int sessions = getGamesClient(apiClient).sessions;
            final PlayerStats stats = new PlayerStats() {
                public float getAverageSessionLength() { return UNSET_VALUE; }
                public float getChurnProbability() { return UNSET_VALUE; }
                public int getDaysSinceLastPlayed() { return 0; }
                public float getHighSpenderProbability() { return UNSET_VALUE; }
                public int getNumberOfPurchases() { return 0; }
                public int getNumberOfSessions() { return sessions; }
                public float getSessionPercentile() { return UNSET_VALUE; }
                public float getSpendPercentile() { return UNSET_VALUE; }
                public float getSpendProbability() { return UNSET_VALUE; }
                public float getTotalSpendNext28Days() { return UNSET_VALUE; }
            };
            return PendingResults.immediatePendingResult((LoadPlayerStatsResult) new LoadPlayerStatsResult() {
                public PlayerStats getPlayerStats() { return stats; }
                public Status getStatus() { return new Status(CommonStatusCodes.SUCCESS); }
                public void release() { }
            });
        }
    };

    public static PendingResult<Status> signOut(GoogleApiClient apiClient) {
        getGamesClient(apiClient).disconnect();
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
    }
}
