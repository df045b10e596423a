package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Play Games service (not served; a sign-in service is not rebuilt). It signs in
 * one local player at once and keeps that player's achievements and session count in memory; the
 * player id is made once per install and kept in the stand-in's own preferences.
 */
public class GamesClient implements Api.Client {

    private final Context context;
    private final Handler handler;
    private final GoogleApiClient.ConnectionCallbacks callbacks;
    private boolean connected;
    private boolean connecting;
    int sessions;
    final Set<String> revealed = new HashSet<>();
    final Set<String> unlocked = new HashSet<>();
    final Map<String, Integer> steps = new HashMap<>();

    GamesClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
        this.context = context;
        this.handler = new Handler(looper);
        this.callbacks = callbacks;
    }

    public String getPlayerId() {
        // The id is a random UUID saved in local preferences, not a Play Games player id, so it
        // lasts only until the app's data is cleared.
        android.content.SharedPreferences prefs = context.getSharedPreferences("games_stand_in", 0);
        if (!prefs.contains("player_id")) {
            prefs.edit().putString("player_id", UUID.randomUUID().toString()).commit();
        }
        return prefs.getString("player_id", null);
    }

    public Set<String> getRevealedAchievements() {
        return revealed;
    }

    public Set<String> getUnlockedAchievements() {
        return unlocked;
    }

    public Map<String, Integer> getAchievementSteps() {
        return steps;
    }

    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
        // Connecting always succeeds on the client's looper with no sign-in and no account, unlike
        // Play Games.
        connecting = true;
        // GoogleApiClient calls connect on its executor; binding is reported on the client's looper.
        handler.post(new Runnable() {
            public void run() {
                progress.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                connecting = false;
                connected = true;
                // Counted in this client's memory only, so a new client starts again from zero.
                sessions++;
                callbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        connected = false;
        connecting = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Does nothing here; no remote service is bound.
     */
    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
        signOutCallbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }

    @Override
    public String getEndpointPackageName() {
        return context.getPackageName();
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }
}
