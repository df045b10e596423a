package com.google.android.gms.games.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Play Games' Stats API (see com.google.android.gms.games.GamesClient).
 */
public interface Stats {

    PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient apiClient, boolean forceReload);

    interface LoadPlayerStatsResult extends Result, Releasable {
        PlayerStats getPlayerStats();
    }
}
