/*
 * Handles push-messaging callbacks for the app. On a new registration token, it saves the token
 * and the current app version code to private preferences, counts whether the token was null,
 * empty or present, and queues a background upload that needs a network connection. It then always
 * passes the token to CleverTap. On an incoming message, it copies the data payload into Intent
 * extras. Payloads that came from CleverTap are handed to CleverTap for display and view tracking,
 * and all others go to NotificationScheduler. Every received message ends with a request to
 * StatsController to flush stats asynchronously.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessaging extends FirebaseMessagingService {
    private static final String TAG = FirebaseMessaging.class.getSimpleName();
    /**
     * Preference key for the token saved in onNewToken; it is public, so it can be read outside
     * this class.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key for the version code recorded next to the token at the moment it was saved.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    @Override
    public void onNewToken(String token) {
        try {
            final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
            int appVersion = getAppVersion(getApplicationContext());
            Log.i("PlayServices", "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(PROPERTY_REG_ID, token);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            // commit writes synchronously, so the token is already stored before the upload work
            // below is enqueued.
            editor.commit();

            if (token == null) {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "fcm", "register", "null", "", "");
            } else if (token.isEmpty()) {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "fcm", "register", "empty", "", "");
            } else {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "fcm", "register", "success", "", "");
            }
            Log.i("PlayServices", "Device Registered, registrtion Id=" + token);

            //Start FCM token send
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // The request runs only when a connected network is available, and its tag lets the
            // queued work be found or cancelled by name.
            OneTimeWorkRequest uploadNewFCMTokenWork =
                    new OneTimeWorkRequest.Builder(BgUploadDeviceTokenWorker.class)
                            .setConstraints(constraints)
                            .addTag("uploadNewFCMTokenWork")
                            .build();
            // Enqueue failures are caught here on their own, so they go to Crashlytics and a debug
            // counter instead of to the outer handler, which only logs.
            try {
                WorkManager.getInstance().enqueue(uploadNewFCMTokenWork);
                Log.d(TAG, "enqued");
            } catch (Exception e) {
                Crashlytics.logException(e);
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "debug", 1, "bguploaddevicetokentrycatch", "onNewToken", "android", "", "");
            }

        } catch (Exception ex) {
            String msg = "Error :" + ex.getMessage();
            Log.i(TAG, msg);
        }
        // This call sits outside the try, so CleverTap still gets the token when saving, counting
        // or scheduling threw.
        CleverTapAPI.getDefaultInstance(getApplicationContext()).pushFcmRegistrationId(token, true);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A message with no data payload is counted as a client drop and otherwise ignored, though
        // the flush at the end still runs.
        if (!(remoteMessage.getData().size() > 0)) {
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_client", 1, "clientDrop", "emptyData", "", "", "");
        } else {
            Map<String, String> params = remoteMessage.getData();
            Intent extras = new Intent();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                extras.putExtra(entry.getKey(), entry.getValue());
            }

            // Each data entry becomes a string extra, so the Bundle from getExtras has the same
            // keys CleverTap checks to decide whether the push is its own.
            boolean isCTNotify = CleverTapAPI.getNotificationInfo(extras.getExtras()).fromCleverTap;
            if (isCTNotify) {

                CleverTapAPI.processPushNotification(getApplicationContext(), extras.getExtras());
                CleverTapAPI.createNotification(getApplicationContext(), extras.getExtras());
                CleverTapAPI.getDefaultInstance(this).pushNotificationViewedEvent(extras.getExtras());

            } else {
                //pass the intent to NotificationScheduler, which enqueues the work
                Bundle bundle = extras.getExtras();
                // When the tracking key is absent, the literal fallback is counted instead, so
                // every non-CleverTap push still adds to the receive counter.
                String phylumTracking = bundle.containsKey("phylum_tracking") ? bundle.getString("phylum_tracking") : "nophylumTracking";
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_client", 1, "clientReceive", phylumTracking, "", "", "");
                scheduleJob(this, extras);
            }
        }
        // Reached in the empty, CleverTap and scheduled branches alike.
        StatsController.sharedController().flushStatsToDiskAsync(this, null);
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // Opens a private preferences file named after the simple name of the gold class.
        return this.getSharedPreferences(gold.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns this app's installed versionCode. A missing own package becomes an unchecked
     * exception, which the outer catch in onNewToken absorbs before anything is written.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Passes the message extras straight to NotificationScheduler.enqueueWork with the given
     * context.
     */
    public void scheduleJob(Context context, Intent extras) {
        NotificationScheduler.enqueueWork(context, extras);
    }

}
