/*
 * Background work that turns an intent's extras into a system notification opening the gold
 * activity, and records display stats. Callers queue work with enqueueWork, and onHandleWork does
 * the rest. The tap intent carries a JSON payload in its data URI so the activity can tell a local
 * notification and its type. The notification is posted only when the app is not in the
 * foreground, but stats are recorded and flushed either way.
 */
package com.belrato.hd.gold;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TpgJobIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService extends TpgJobIntentService {

    /**
     * The same job id is passed for every enqueue from this class.
     */
    static final int JOB_ID = 111311911;

    private NotificationManager mManager;

    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, LocalNotificationService.class, JOB_ID, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e("LocalNotif", "Alam Services Destroyed");
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("NotifDebug", "LocalNotificationService onHandleWork call received");
        if(intent == null){
            return;
        }
        Bundle extras = intent.getExtras();
        String title = extras.getString("title");
        // The "action" extra supplies the notification's body text.
        String message = extras.getString("action");
        String tracking = extras.getString("tracking");

        mManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent activity_intent = new Intent(getApplicationContext(), gold.class);
        JSONObject payload = new JSONObject();
        try {
            payload.put("notifType", "local");
            // Bundle.getInt returns 0 for a missing key, and no stats branch below matches 0.
            payload.put("type", extras.getInt("type"));

            SharedPreferences pref = getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            // The stored pid is attached to every display stat, or "" if none is stored.
            String userPid = pref.getString( "mf:t:user_configuration_pid", "");

            // 2: daily bonus, 4: cricket deep link, 3: generic notification
            if(extras.getInt("type") == 2) {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "local_notif", 1, "display", "daily_bonus_notif", "success", "local", userPid);
                if(extras.containsKey("optionNumber")) {
                    int optionNumber = extras.getInt("optionNumber");
                    StatsController.sharedController().sendCounterStats(getApplicationContext(), "local_notif_display", 1, "daily_bonus_notif", "local", optionNumber + "", "", userPid);
                } else {
                    StatsController.sharedController().sendCounterStats(getApplicationContext(), "local_notif_display", 1, "daily_bonus_notif", "local", "", "", userPid);
                }
            } else if (extras.getInt("type") == 4) {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "local_notif_display", 1, "cricket_deep_link_notif", "", tracking, "", userPid);
            } else if (extras.getInt("type") == 3) {
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "local_notif_display", 1, "generic_notif_display", "", "", "", userPid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Gives the activity a payload such as {"notifType":"local","type":2} to read from the
        // intent data.
        activity_intent.setData(Uri.parse(payload.toString()));
        activity_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes a matching existing pending intent take this intent's extras.
        PendingIntent intent_path = PendingIntent.getActivity(getApplicationContext(), 0,activity_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification build_notification = new NotificationCompat.Builder(getApplicationContext(), "DefaultChannelID")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent_path)
                .build();

        // The notification is removed when tapped and plays the default sound.
        build_notification.flags |= Notification.FLAG_AUTO_CANCEL;
        build_notification.defaults |= Notification.DEFAULT_SOUND;

        // Posted when no activity instance exists or the app is in the background; suppressed
        // while it is in the foreground.
        if(gold._staticInstance == null || !gold.is_app_on_foreground) {
            // The fixed id 0 makes a new notification replace one still showing.
            mManager.notify(0, build_notification);
        }
        // Stats are flushed even when the notification was suppressed.
        StatsController.sharedController().flushStats(LocalNotificationService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }
}
