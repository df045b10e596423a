package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' Achievements API (see com.google.android.gms.games.GamesClient).
 */
public interface Achievements {
    Intent getAchievementsIntent(GoogleApiClient apiClient);

    void reveal(GoogleApiClient apiClient, String id);

    void unlock(GoogleApiClient apiClient, String id);

    void increment(GoogleApiClient apiClient, String id, int numSteps);

    void setSteps(GoogleApiClient apiClient, String id, int numSteps);
}
