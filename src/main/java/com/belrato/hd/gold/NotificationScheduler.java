/*
 * Runs as a queued background job that takes each incoming push message intent, decides whether to
 * act on it, show it, delay it or drop it, and reports the outcome as counter stats. onHandleWork
 * calls processNotification, which reads the numeric type and param1 to param9 from the extras.
 * Reward and ad-disable messages are handled directly, and foreground messages become in-app
 * popups. Other messages are either posted as a system notification now or scheduled with an alarm
 * that rebroadcasts the same extras later. The type, params array and data parser are instance
 * state shared across these steps, so the shared parser must run before a notification is built or
 * its display stats are sent.
 */
package com.belrato.hd.gold;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TpgJobIntentService;

import com.crashlytics.android.Crashlytics;
import com.belrato.hd.gold.ads.AdMediator;
import com.belrato.hd.gold.notif.handlers.NotifFactory;
import com.belrato.hd.gold.notif.handlers.NotifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationScheduler extends TpgJobIntentService {
    /**
     * Fixed job id passed on every enqueue call for this service.
     */
    static final int JOB_ID = 9111;
    private static String clazz = "NotificationScheduler";
    NotificationDataParser dataParser;
    /**
     * Slots 1 to 9 are filled from the extras param1 to param9 for each message. Slot 0 and slots
     * 10 onward are never written, and a key missing from the extras leaves its slot null.
     */
    private String[] params = new String[100];
    /**
     * Shared across the process. It is set to true when a broadcast game-play notification is
     * posted, and back to false when a self-turn notification with a timer is posted.
     */
    public static boolean received_next_notif = false;
    /**
     * Refreshed from the application context at the start of each processNotification call.
     */
    public static String package_name = "";
    /**
     * First set from the typenew extra in processNotification, then overwritten with the parser's
     * type whenever the common parsing runs. The drop stat in onHandleWork reports whichever value
     * was set last.
     */
    private int type;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        // An IllegalArgumentException from the enqueue is not rethrown. It is counted as a client
        // drop with the exception message as the reason, so the work is lost without crashing the
        // caller.
        try {
            enqueueWork(context, NotificationScheduler.class, JOB_ID, work);
        } catch (IllegalArgumentException e) {
            StatsController.sharedController().sendCounterStats(context,"push_notif_client",1,"clientDrop",e.getMessage(),"","","");
        }
    }

    /**
     * Fills the shared parser singleton from the intent and takes the type from it. A
     * JSONException is only printed, leaving type at its earlier value. queueWithNotifMgr,
     * generalPnQueWithNotif and pushStatsForNotification all read the parser, so this must run
     * before them.
     */
    private void doNotificationCommonDataParsing(Intent intent){
        this.dataParser = NotificationDataParser.getInstance();
        try{
            this.dataParser.parseData(getApplicationContext(), intent);
            this.type = this.dataParser.getType();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // An empty string means the message was handled or shown; any other value names why it was
        // dropped or not posted.
        String reason = processNotification(intent);
        Boolean deviceHasPerm = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        // The permission check runs after processing, so a message can be acted on, for example a
        // reward, and still be counted as a drop. When notifications are off, notif_disabled
        // replaces any earlier reason.
        if(reason.length() > 0 || !deviceHasPerm) {
            if(!deviceHasPerm) reason = "notif_disabled";
            StatsController.sharedController().sendCounterStats(getApplicationContext(),"push_notif_client",1,"clientDrop",reason, Integer.toString(this.type),"","");
        }

        // Runs on every path, drop or not, so counters recorded during this job are written out
        // before the work ends.
        StatsController.sharedController().flushStatsToDisk(this);
    }

    private String processNotification(@NonNull Intent intent) {
        String reason = "";
        Bundle bundle = intent.getExtras();
        package_name = getApplicationContext().getPackageName();

        // The type must be all ASCII digits. A missing key or a value like "12a" returns
        // type-not-found before anything else is read.
        if(!bundle.containsKey("typenew") || !bundle.getString("typenew").matches("\\d+"))return "type-not-found";
        try{
            // Digits alone can still overflow an int. For example, "99999999999" passes the
            // pattern but fails here and returns type-parse-error.
            this.type = Integer.parseInt(bundle.getString("typenew"));
        }catch (Exception e) {
            return "type-parse-error";
        }
        // Counted only once the type is known, so receive-start and drop counters for the same
        // type can be compared.
        StatsController.sharedController().sendCounterStats(getApplicationContext(),"push_notif_client",1,"client_recv_start","",Integer.toString(this.type),"","");

        for (int i = 1; i < 10; i++) {
            String key = "param" + String.valueOf(i);
            this.params[i] = bundle.getString(key);
        }

        // Reward messages are handled silently: no notification is posted, and only parse failures
        // return a drop reason.
        if (type == gold.PUSH_NOTIF_VIDEO_AD_REWARD) {
            String rewardInfoForCurrentComming = params[1];
            // params[1] is expected as transactionId|chips|timestamp|dailyLimit. String.split
            // drops trailing empty fields, so "abc|500|10|" gives three parts. Such a message is
            // then ignored with an empty reason and not counted as a drop.
            String[] rewardParam = rewardInfoForCurrentComming.split("\\|");

            if(rewardParam.length != 4 || TextUtils.isEmpty(rewardParam[0]) || TextUtils.isEmpty(rewardParam[3])) return "";
            String transactionId = rewardParam[0];
            long nChips = 0;
            try{
                nChips = Long.parseLong(rewardParam[1]);
            }catch (NumberFormatException e){
                return "chips not parsable";
            }
            long timeStamp = 0;
            try{
                timeStamp = Long.parseLong(rewardParam[2]);
            }catch (NumberFormatException e){
                return "timestamp not parsable";
            }
            int adProgress = 0;
            try{
                // Ad progress comes from params[2], not from the pipe-separated list.
                adProgress = Integer.parseInt(params[2]);
            }catch (NumberFormatException e){
                return "ad progress is not parsable";
            }
            int dailyLimit = 0;
            try{
                // Unlike the other fields, a bad daily limit is not a drop. dailyLimit stays 0 and
                // the reward is still passed on.
                dailyLimit = Integer.parseInt(rewardParam[3]);
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            AdMediator.onVideoAdRewardReceived(getApplicationContext(), transactionId, nChips, adProgress, timeStamp, dailyLimit);

        } else if (type == gold.PUSH_NOTIF_DISABLE_IRSRC_VIDEO_AD) {
            String rewardInfoForCurrentComming = params[1];
            String[] rewardParam = rewardInfoForCurrentComming.split("\\|");

            // Exactly three pipe-separated fields are required. Field 0 is not used; fields 1 and
            // 2 are handed to disableAdsWithReason.
            if(rewardParam.length != 3) return "Invalid Ads Disable PN";
            AdMediator.disableAdsWithReason(rewardParam[1], rewardParam[2]);
        }
        else {
            // If the App is in foreground or payment in progress
            if (gold.is_app_on_foreground || gold.is_payment_in_progress) {
                // A foreground or mid-payment message needs the live game instance to show a
                // popup. Without it, the message is dropped as app-fg-payment-drop.
                if (gold._staticInstance != null) {
                    if (type == gold.PUSH_NOTIF_CHIPS_GIFT) {
                        // Message to be displayed in a custom Popup
                        // handled client side
                        String rewardInfoForCurrentComming = params[1];
                        // params[1] is expected as prefix&title|payload|subtitle|adId, and the
                        // prefix is passed as the last argument. Field 2 is the subtitle and field
                        // 3 the native ad id, so the argument order differs from the field order.
                        String[] rewardParam = rewardInfoForCurrentComming.split("&");
                        if(rewardParam.length > 1){
                            String[] gift_detail = rewardParam[1].split("\\|");
                            if (gift_detail.length >= 4) {
                                String title = gift_detail[0];
                                String payLoad = gift_detail[1];
                                String nativeAdID = gift_detail[3];
                                String subTitle = gift_detail[2];
                                gold.showChipsGiftPopup(title, payLoad, nativeAdID, subTitle, rewardParam[0]);
                            }
                            else {
                                reason = "chips_gift_drop_1";
                            }
                        }
                        else {
                            reason = "chips_gift_drop_2";
                        }
                    } else if (type == gold.PUSH_NOTIF_INVITE && !gold.is_payment_in_progress) {
                        // Invites are shown only when no payment is in progress. During a payment
                        // an invite skips this branch and ends as unclasifiedDrop.
                        gold.showInvite(params[1], params[2], params[3]);
                        StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "invite_notification_app_in_fg", Integer.toString(type), "", "", "");

                    } else if (type == gold.PUSH_NOTIF_PAYTM_RECONCILER) {
                        // params[1] carries amount&message and params[3] carries two &-separated
                        // status fields. An empty string in either is treated as missing, and then
                        // nothing is shown and the reason stays empty.
                        String[] gift_info = params[1].isEmpty() ? null : params[1].split("&");
                        String[] gift_status = params[3].isEmpty() ? null : params[3].split("&");
                        if (gift_status != null && gift_status.length > 1 && gift_info != null && gift_info.length > 1){
                            String merchantId = gift_status[0];
                            String orderId = gift_status[1];
                            String amount = gift_info[0];
                            String message = gift_info[1];

                            // The popup and its stat appear only when the second status field is
                            // not "success". A success leaves the reason empty, so nothing is
                            // shown and no drop is counted.
                            if (!gift_status[1].equals("success")) {
                                gold.showPaytmOrderStatusPopup(merchantId, orderId, amount, message);

                                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "paytm_order_status_app_in_fg", Integer.toString(type), gift_status[0], gift_status[1], "");
                            }
                        }
                    }else{
                        reason = "unclasifiedDrop";
                    }
                }else{
                    reason = "app-fg-payment-drop";
                }
            } else {
                // && binds tighter than ||, so every non-broadcast type enters this branch.
                // Broadcast types enter only when the app is in background and the user has not
                // left the game.
                if (gold.is_app_on_background == true && gold.user_leave_game == false || !(isBroadcastNotif(type))) {

                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);

                    try {
                        if (sharedPreferences != null) {
                            long secs_in_bg = 0;
                            // The stored background entry time is in seconds, matching the clock
                            // value computed two lines below.
                            long ts_bg = Long.parseLong(sharedPreferences.getString("mf:t:app_entered_background_timestamp", "0"));
                            int previous_round = sharedPreferences.getInt("mf:t:game_mode", 0);
                            long current_time_in_seconds = (System.currentTimeMillis() / 1000);
                            if (ts_bg > 0) {
                                // Example: the app went to background 60 seconds ago with
                                // game_mode 150. Then 60 is inside the 2-minute window and 150 is
                                // in [100, 999), so the message is dropped as app-bg-drop. A zero
                                // or missing timestamp skips this check.
                                secs_in_bg = current_time_in_seconds - ts_bg;
                                //only drop user in last 2mins
                                if (secs_in_bg > 0 && secs_in_bg < 120L && previous_round>=100 && previous_round<999) {
                                    return "app-bg-drop";
                                }
                            }
                        }
                    } catch (Exception exp) {
                        // A malformed stored timestamp only skips the recent-background check;
                        // processing continues.
                        exp.printStackTrace();
                    }

                    // These types bypass the allowed-hours window and are posted at once. All
                    // other types go through generalPnQueWithNotif.
                    if(type == 999 || type == gold.PUSH_NOTIF_INVITE || isBroadcastNotif(type) || canSendAtNight(this.type, sharedPreferences)){
                        // Parsing must come first because queueWithNotifMgr builds the
                        // notification from the parser's state.
                        doNotificationCommonDataParsing(intent);
                        reason = queueWithNotifMgr(bundle);
                    }else {
                        // deliver now or queue until the configured notification time range
                        reason = generalPnQueWithNotif(intent, bundle, sharedPreferences);
                    }
                } else {
                    // Broadcast notifications are dropped unless the app is in background and the user is still in the game
                    reason = ("bcast-app-killed");
                }
            }
        }

        return reason;
    }

    private String generalPnQueWithNotif(Intent intent, Bundle bundle, SharedPreferences sharedPreferences){
        String reason = "";
        // Allowed hours in device local time, start hour inclusive and end hour exclusive.
        int[] notif_time_range = getThresholdTime();
        int notif_time_range_start = notif_time_range[0];
        int notif_time_range_end = notif_time_range[1];
        Time now = new Time();
        now.setToNow();

        // With the default 9 to 23, any time from 9:00 through 22:59 posts now; other hours are
        // queued or dropped.
        if (now.hour >= notif_time_range_start && now.hour < notif_time_range_end) {
            doNotificationCommonDataParsing(intent);
            NotifInterface notificationCreator = NotifFactory.getNotificationType(this.getApplicationContext());
            if(notificationCreator == null){
                Logger.logI(clazz,String.format("notificationCreator is null"));
                reason = "notifCreatorNull";
                return reason;
            }else{
                Logger.logI(clazz,String.format("notificationCreator is not null"));
            }
            Notification customNotif = notificationCreator.buildFinalNotification();
            if(customNotif == null){
                reason = "notifNull";
                Logger.logI(clazz,String.format("notification is null"));
            }else{
                Logger.logI(clazz,String.format("notification is not null"));
            }
            // The notification is posted under id 1. If it is null, notifyManager records its own
            // drop instead of posting.
            notifyManager(1, customNotif);
        } else {
            // minutes until the start of the notification time range
            int timeTillMorningInMinutes;
            // Example with range 9 to 23: at 23:40 the hour equals the end, giving 60 - 40 + 9*60
            // = 560 minutes, which lands at 9:00 next day. At 3:15 the else branch gives 60 - 15 +
            // (9 - 3 - 1)*60 = 345 minutes, again 9:00.
            if (now.hour == notif_time_range_end)
                timeTillMorningInMinutes = 60 - now.minute + 0 + notif_time_range_start * 60;
            else
                timeTillMorningInMinutes =  60 - now.minute + 0 + (notif_time_range_start - now.hour - 1) * 60;

            // Spreads queued messages over extra minutes. For a non-negative pid, the remainder
            // mod 30 is 0 to 29; for example, pid 1234 gives 4.
            long additionalDelayBasedOnPid = 0;

            int throttleExp = 0;
            if (getApplicationContext() != null && sharedPreferences != null) {
                // A missing experiment value counts as 0, the control group.
                throttleExp = sharedPreferences.getInt("exp:tpg_notifications_client_throttle", 0);

                String pidPN = sharedPreferences.getString("mf:t:user_configuration_pid", "");
                Log.d("FCMIntentService", pidPN + "|" + Integer.toString(throttleExp));
                if (pidPN != null && !pidPN.isEmpty()) {
                    try {
                        additionalDelayBasedOnPid = Long.parseLong(pidPN) % 30L;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            /***
             * CLIENT SIDE MANAGEMENT OF PUSH NOTIFICATIONS
             * INPUT
             *       throttle_exp
             *             CONTROL : 0
             *             T1(single bucket): 1
             *             T2(delay PN:queued for the next sub-set): 2
             *             T3(last 30mins only NPU drop): 3
             *
             ***/
            //recheck if the bundle is already processed
            char processed = bundle.getChar("processed", 'n');
            // The mark set below travels in the alarm intent's extras. If that same bundle reaches
            // this method again outside the allowed hours, it is counted and returned as
            // notifQueued instead of being scheduled a second time.
            if(processed == 'y'){
                StatsController.sharedController().sendCounterStats(getApplicationContext(),"debug",1,"requedNotif", Integer.toString(this.type),"","","");
                return "notifQueued";
            }
            // Set before queueing so the extras copied into the alarm intent carry it.
            bundle.putChar("processed",'y');

            if (throttleExp == 0 || throttleExp == 1) {
                // Control and bucket 1 both fire exactly at the range start.
                reason = queuePushNotif(bundle, timeTillMorningInMinutes * 60);
            } else if (throttleExp == 2) {
                //Push notifications in batches delayed by minutes based on the pid
                Log.d("FCMIntentService", "Delay:" + Long.toString(additionalDelayBasedOnPid));
                // Example: 345 minutes plus a pid offset of 4 gives 349 minutes, so the alarm
                // fires at 9:04 instead of 9:00.
                reason = queuePushNotif(bundle, (timeTillMorningInMinutes + (int) (additionalDelayBasedOnPid)) * 60);
            } else if (throttleExp == 3) {
                // queue only in the last 30 minutes before the range starts
                if (now.hour == notif_time_range_start - 1 && now.minute >= 30) {
                    // Reached only in the second half of the hour before the start, for example
                    // 8:30 to 8:59 for a start of 9. At every other time outside the range, bucket
                    // 3 drops the message.
                    Log.d("FCMIntentService", "Delay:" + Long.toString(additionalDelayBasedOnPid));
                    reason = queuePushNotif(bundle, (timeTillMorningInMinutes + (int) (additionalDelayBasedOnPid)) * 60);
                }else{
                    reason = "queNotifUCDrop";
                }
            } else {
                // Any unknown experiment value drops the message.
                reason = "queNotifUCDrop";
            }
        }
        return reason;
    }

    private int[] getThresholdTime() {
        // Defaults used when the asset cannot be read. An IOException keeps both values, and a
        // JSONException keeps whichever keys were not yet read.
        int[] mt = {9, 23};
        try {
            InputStream is = getApplicationContext().getResources().getAssets().open("baseConfigPoker.json");

            // available() is taken as the whole asset size, and a single read fills the buffer.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            String text = new String(buffer, "UTF-8");
            JSONObject data = new JSONObject(text);
            if(data.has("notification_time_range_start")){
                mt[0] = data.getInt("notification_time_range_start");
            }
            if(data.has("notification_time_range_end")){
                mt[1] = data.getInt("notification_time_range_end");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return mt;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mt;
    }

    private String queueWithNotifMgr(Bundle bundle){
        String reason = "";

        NotifInterface notificationCreator = NotifFactory.getNotificationType(getApplicationContext());
        // Built from the parser state filled just before this call.
        Notification customNotif = notificationCreator.buildFinalNotification();

        if (type != gold.PUSH_NOTIF_GAMEPLAYSELF_TURN){
            // Uses the parser's own broadcast check, not isBroadcastNotif in this class.
            if(this.dataParser.IsBroadcastNotif(type)){
                received_next_notif = true;
                // Broadcast game-play posts share id 3 with timed self-turn posts, so each
                // replaces whichever one is still showing. All other types share id 2 and likewise
                // replace each other.
                notifyManager(3, customNotif);
            }
            else{
                notifyManager(2, customNotif);
            }
        }
        else {
            // A self-turn message without a timer extra is not posted and returns no_notif_queued.
            if(bundle.containsKey("timer"))
            {
                received_next_notif = false;
                notifyManager(3, customNotif);
            }
            else
            {
                reason = "no_notif_queued";
            }
        }
        return reason;
    }

    /***
     * function to check if the Android Notification can be sent at nights
     * @param type : Notification Type i.e. , based on perspective
     * @param sharedPreferences : SharedPreferences to get experiment values
     * @return true if it can be sent
     */
    public static boolean canSendAtNight(int type, SharedPreferences sharedPreferences){
        // Types from GUESS_UNLOCK up to but not including MISSING_OUT may post at any hour, as may
        // reconciler messages. Lucky card posts at night only when its experiment value is exactly
        // 2. Every other type, or a null preferences object, returns false and waits for the time
        // window.
        if ((type >= gold.PUSH_NOTIF_GUESS_UNLOCK && type < gold.PUSH_NOTIF_MISSING_OUT) || type == gold.PUSH_NOTIF_PAYTM_RECONCILER) {
            return true;
        } else if (sharedPreferences != null && type == gold.PUSH_NOTIF_LUCKY_CARD){
            // only n bucket to be kept one fore control and other for fcm pn
            // control is 0, first bucket is 1
            return sharedPreferences.getInt("exp:tpg_lc_notif_night", 0) == 2;
        }
        return false;
    }

    public String queuePushNotif(Bundle bundle, int delay_in_seconds) {
        String queLog = "";
        // Targets FcmBroadcastReceiver with a copy of the extras, so the message can be rebuilt
        // when the alarm fires.
        Intent alarmIntent = new Intent(this, FcmBroadcastReceiver.class);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmIntent.putExtras(bundle);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 with FLAG_CANCEL_CURRENT makes every call cancel the earlier pending
        // intent for this receiver. AlarmManager also replaces an alarm set with an equal pending
        // intent, so at most one queued message waits at a time.
        PendingIntent pintent = PendingIntent.getBroadcast(this, 1,
                alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Set an alarm after the given delay
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Seconds to milliseconds. For example, 345 minutes is 20700 seconds, or 20,700,000 ms.
        long delay = delay_in_seconds * 1000;
        Log.d("FCMIntentService", "Queue|" + Long.toString(currentTime + delay));
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device when due. A SecurityException
            // is returned as alarmManagerException instead of being thrown.
            manager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + delay,
                    pintent);
        } catch (SecurityException e) {
            queLog = "alarmManagerException";
            e.printStackTrace();
        }
        return queLog;
    }

    public void notifyManager(int id, Notification notification){
        // A null notification is counted as a notifNull drop and never posted.
        if(notification == null){
            Logger.logI(clazz,String.format("notifyManager notification is null"));
            StatsController.sharedController().sendCounterStats(getApplicationContext(),"push_notif_client",1,"clientDrop","notifNull","","","");
        }else{
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            try{
                // Posting with an id already in use replaces the notification shown under that id.
                notificationManager.notify(id, notification);
                // Display stats are sent only after a successful post. Any exception from posting
                // or from the stats is counted as notifyMgrException.
                pushStatsForNotification(getApplicationContext());
            }catch(Exception e){
                e.printStackTrace();
                StatsController.sharedController().sendCounterStats(getApplicationContext(),"push_notif_client",1,"clientDrop","notifyMgrException","","","");
            }
        }
    }

    public  void pushStatsForNotification(Context context) {
        boolean phylumCreated = false;
        // Reads the parser filled earlier in this job, so this must not run before the common
        // parsing.
        String params3[] = this.dataParser.getParam3List();
        String notif_type = "";

        // notif_type is the parser's custom type value when one was found, otherwise the numeric
        // type as text.
        if(this.dataParser.customTypeKeyExists){
            notif_type = this.dataParser.getCustomTypeValue();
        }else{
            notif_type = String.valueOf(type);
        }

        // Default stats label, which several branches below replace.
        String phylum = this.dataParser.getPhylumTracking();

        // Broadcast and install types only relabel here; their stat is sent by the fallback at the
        // end.
        if (isBroadcastNotif(type)) {
            phylum = "game_play_notification";
        }
        else if (type == gold.PUSH_NOTIF_INSTALL) {
            phylum = "install_notification";
        }
        else if(type == gold.PUSH_NOTIF_WIN) {
            // Most branches send one display stat with params[5], params[4], the third entry of
            // the parser's param3 list as subgroup, and params[4] again. They do so only when that
            // list has at least three entries; otherwise the fallback sends the stat without a
            // subgroup.
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phylum, params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_INVITE) {
                phylumCreated = true;
                // Invite stats carry only the label, with no params.
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phylum, "", "", "", "");
        }
        else if (type == gold.PUSH_NOTIF_BANK_ROBBERY)
        {
            phylumCreated = true;
            // Sends params[5] only, under the parser's label.
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1,phylum, params[5],"","","");
        }
        else if (type == gold.PUSH_NOTIF_NEW_PAYER_LAPSER) {
                phylumCreated = true;
                // Uses a fixed label instead of the parser's phylum.
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "new_payer_lapser", params[5], "", "", "");
        }
        else if (type == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE) {
            phylum = "join_specific_table_notification";
            if (params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "join_specific_table_notification", params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_DAILY_BONUS) {
            phylum = "daily_bonus_notif";
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "daily_bonus_notif", params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_PICTORIAL_PROMO) {
            phylum = "pictorial_promo_notif";
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "pictorial_promo_notif", params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_LEADERBOARD) {
            phylum = "leaderboard_notif";
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "leaderboard_notif", params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_TWOFRIENDS) {
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phylum, params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_GUESS_UNLOCK) {
            phylum = "IPL_guess_unlocked_pn";
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "IPL_guess_unlocked_pn", params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_GUESS_LOCK) {
            phylum = "IPL_guess_getting_locked_pn";
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "IPL_guess_getting_locked_pn", params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_SEE_RESULTS) {
            phylum = "IPL_see_results_pn";
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "IPL_see_results_pn", params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_REWARD_EXPIRE) {
            phylum = "IPL_reward_expiry_pn";
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "IPL_reward_expiry_pn", params[5], params[4], subgroup, params[4]);
            }
        }
        else if (type == gold.PUSH_NOTIF_CHIPS_GIFT) {
            String rewardInfoForCurrentComming = params[1];
            // A prefix of "1" or "2" before the & picks one of two offerwall labels, and any other
            // prefix keeps the parser's label. The stat is sent even when there is no second part.
            String[] rewardParam = rewardInfoForCurrentComming.split("&");
            if(rewardParam.length > 1){
                if(rewardParam[0].equals("1")) phylum = "offerwall_ironSource";
                else if(rewardParam[0].equals("2")) phylum = "offerwall_tapjoy";
            }
            phylumCreated = true;
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phylum, params[5], "", "", "");
        }
        else if (type == gold.PUSH_NOTIF_THOUSAND_CR) {
            phylum = "thousand_cr_club";
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, "thousand_cr_club", params[5], params[4], subgroup, params[4]);

            }
        }
        else if (type == gold.PUSH_NOTIF_LUCKY_CARD){
            phylumCreated = true;
            // The third field carries notif_type instead of a subgroup.
            StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phylum, params[5], params[4], notif_type, params[4]);
        }

        else {
            // Types without their own branch keep the parser's label and need the same three-entry
            // list.
            if(params3.length >= 3) {
                phylumCreated = true;
                String subgroup = params3[2];
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phylum, params[5], params[4], subgroup, params[4]);
            }
        }

        // Runs when no branch sent a stat. It uses the label if set, else notif_type, with an
        // empty subgroup. For example, an install message always ends here with the install label.
        if (!phylumCreated){
            if(!phylum.isEmpty())
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, phylum, params[5], params[4], "", params[4]);
            else
                StatsController.sharedController().sendCounterStats(getApplicationContext(), "push_notif_display", 1, notif_type, params[5], params[4], "", params[4]);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null game instance is taken to mean the app is not running.
        boolean is_app_killed = gold._staticInstance == null;
        boolean is_app_in_bg = gold._staticInstance != null && (!gold.is_app_on_foreground);
        // When the game instance is null or not in the foreground, the files directory path is
        // handed to BgUploadService. Enqueue failures are logged to Crashlytics and not rethrown.
        if (is_app_killed || is_app_in_bg)
        {
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.putExtra("path", context.getFilesDir().getPath());
            try{
                BgUploadService.enqueueWork(context, intent);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Inclusive range check between the two game-play constants. It drives the background gate,
     * the immediate-post check and the stats label.
     */
    public boolean isBroadcastNotif(int type) {
        // All Notification with types 6 to 11 are for game-play events
        return (type >= gold.PUSH_NOTIF_GAMEPLAY_TURN && type <= gold.PUSH_NOTIF_GAMEPLAYSELF_PACK);
    }

}
