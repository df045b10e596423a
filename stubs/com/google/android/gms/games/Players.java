package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' Players API (see GamesClient).
 */
public interface Players {
    String getCurrentPlayerId(GoogleApiClient apiClient);
}
