package com.google.android.gms.games.stats;

/**
 * Stand-in for Play Games' player stats (see com.google.android.gms.games.GamesClient); values the
 * service has no data for are UNSET_VALUE.
 */
public interface PlayerStats {
    float UNSET_VALUE = -1.0f;

    float getAverageSessionLength();

    float getChurnProbability();

    int getDaysSinceLastPlayed();

    float getHighSpenderProbability();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();

    float getTotalSpendNext28Days();
}
