/*
 * Tests how pushes become notifications, game calls and stats rows. push turns a
 * key=value;key=value payload into intent extras, and handle runs an intent through a new
 * NotificationScheduler, returning the last drop reason it added. stats reads rows from
 * StatsController's two queues and its unflushed counter files. at only moves the clock forward to
 * a given hour and minute, and the results depend on it: outside the allowed hours a push is
 * queued on an alarm for FcmBroadcastReceiver or dropped. The tests cover entry through
 * FirebaseMessaging, each type's layout and texts, the night rules and throttle, the drop reasons,
 * and pushes that reach the game while gold is in front.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrato.hd.gold.ads.AdMediator;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A type 1 push used across the tests; its tracking and param fields are expected to reappear
     * in the display row as win_ph,p5,p4,sub,p4.
     */
    private static final String WIN = "typenew=1;title=<b>Big</b> win;text=body;param3=x,grp,sub;param4=p4;param5=p5;param7=0,9,12;phylum_tracking=win_ph";
    private LocalServer server;
    private final Context app = AppHost.app();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", 0);

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        AppHost.pointAt(server);
        // A large batch size and a dispatch timeout of Integer.MAX_VALUE are meant to keep rows in
        // the queues and files that stats reads.
        BelratoConfigs.STATS_BATCH_SIZE = 1000;
        BelratoConfigs.STATS_DISPATCH_TIMEOUT = Integer.MAX_VALUE;
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void pushIsShownThroughTheScheduler() throws Exception {
        // Noon lies inside the allowed hours, so the push is shown rather than queued.
        at(12, 0);
        // The message is built from the push's extras and is expected to log a clientReceive row
        // and enqueue exactly one work intent.
        Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(new RemoteMessage(push(WIN).getExtras()));
        String statsFile = new File(app.getFilesDir(), StatsController.sharedController().getSerializedStatsPrefixFileName(app)).getPath();
        // The test waits until the receive row is in the stats file before it checks the enqueued
        // work.
        AppHost.await(() -> FileUtil.getFileContent(statsFile).contains("push_notif_client,1,clientReceive,win_ph,"));
        assertEquals(1, AppHost.Jobs.WORK.size());
        // An empty result means the scheduler added no drop row for this work.
        assertEquals("", handle(AppHost.Jobs.WORK.get(0)));
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(R.layout.winnotif, n.contentView.getLayoutId());
        // The title's <b> markup is expected to render as the plain text Big win.
        assertEquals("Big win", texts(n.contentView.apply(app, new FrameLayout(app)), R.id.textView1));
        List<String> stats = stats(true);
        assertTrue(has(stats, "push_notif_client,1,clientReceive,win_ph,"));
        assertTrue(has(stats, "push_notif_client,1,client_recv_start,,1,"));
        assertTrue(has(stats, "push_notif_display,1,win_ph,p5,p4,sub,p4,"));
    }

    @Test
    public void eachHandlerPostsItsNotification() throws Exception {
        at(12, 0);
        gold.is_app_on_background = true;
        // the picture's address; a file, since the JVM turns an image/* answer into no stream
        File picture = new File(app.getFilesDir(), "picture");
        // Three bytes, not an image; a real PNG is written over this file further down for the
        // expanded-view check.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // more appends the card and tracking fields, while ph and play are the display-row parts
        // expected for phylum-tracked types and game-play types.
        String more = ";param7=0,9,12;param3=x,g,s;param4=p4;param5=p5;phylum_tracking=ph", ph = "ph,p5,p4,s,p4", play = "game_play_notification,p5,p4,,p4";
        // payload | id | layout | small view's texts (or text) | expanded view's cards and button (or style) | display stat
        Object[][] rows = {
                {"typenew=8;timer=30;text=turn" + more, 3, R.layout.selfturnnotif, "turn Join", "A 1 0 K Join", play},
                {"typenew=9;text=won" + more, 3, R.layout.youwinnotif, "won Join", "A 1 0 K Join", play},
                {"typenew=2;title=join;small_button=Go;param3=invite;phylum_tracking=inv", 2, R.layout.invitenotif, "join Go", null, "inv,,,,"},
                {"typenew=7;text=won;large_button=Watch" + more, 3, R.layout.broadcastnotif, "won Join", "A 1 0 K Watch", play},
                {"typenew=12;title=table" + more, 1, R.layout.winnotif, "table Join", "A 1 0 K Join", "join_specific_table_notification,p5,p4,s,p4"},
                {"typenew=1;ab_win=true;title=ab;small_button=Play" + more, 1, R.layout.abwinnotifshort, "ab Play", null, ph},
                {"typenew=1;poker_win=true;title=poker" + more + ";param7=8,9,10,11,12", 1, R.layout.pokerwinnotif, "poker Join", "K Q J 1 0 9 Join", ph},
                {"typenew=5;text=news" + more, 1, R.layout.broadcastnotif, "news", null, ph},
                {"typenew=5;style=big_text;title=t;text=news" + more, 1, 0, "news", "BigTextStyle", ph},
                {"typenew=5;style=big_picture;title=t;text=pic;param1=" + picture.toURI() + more, 1, 0, "pic", "BigPictureStyle", ph},
                {"typenew=1;title=win" + more, 1, R.layout.winnotif, "win Join", "A 1 0 K Join", ph},
                {"typenew=3;title=t;text=plain" + more, 1, 0, "plain", null, "install_notification,p5,p4,,p4"},
        };
        // For each row, notifications are cleared and the payload must be handled without a drop.
        // The notification under the row's id, 1, 2 or 3, is then inspected.
        for (Object[] row : rows) {
            nm.cancelAll();
            assertEquals(row[0].toString(), "", handle(push((String) row[0])));
            Notification n = shadowOf(nm).getNotification((Integer) row[1]);
            // Layout 0 marks a standard notification: no custom view, with its text and style read
            // from the extras.
            if ((Integer) row[2] == 0) {
                assertNull(n.contentView);
                assertEquals(row[3], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                String style = n.extras.getString(Notification.EXTRA_TEMPLATE);
                // EXTRA_TEMPLATE holds a nested class name such as Notification$BigTextStyle, and
                // only the part after '$' is compared.
                assertEquals(row[4], style == null ? null : style.substring(style.indexOf('$') + 1));
            } else {
                assertEquals(row[2], n.contentView.getLayoutId());
                // The small view's visible texts are joined, e.g. turn Join from textView1 and
                // joinButton.
                assertEquals(row[3], texts(n.contentView.apply(app, new FrameLayout(app)), R.id.textView1, R.id.joinButton));
                if (row[4] != null) {
                    // Expanded view: five card views, each with its ten view, then the button;
                    // texts skips hidden ones. For param7=0,9,12 the row expects A 1 0 K Join.
                    assertEquals(row[4], texts(n.bigContentView.apply(app, new FrameLayout(app)), R.id.Card1, R.id.Cardten1, R.id.Card2,
                            R.id.Cardten2, R.id.Card3, R.id.Cardten3, R.id.Card4, R.id.Cardten4, R.id.Card5Real, R.id.Cardten5, R.id.JoinButton));
                }
            }
            // stats(true) clears the rows after reading, so each row sees only its own display
            // row, and there must be exactly one.
            List<String> shown = stats(true);
            shown.removeIf(stat -> !stat.startsWith("push_notif_display,"));
            assertEquals(row[0].toString(), 1, shown.size());
            // The display row starts with the tracking name and the param fields, e.g. inv,,,, for
            // the invite push, which has none.
            assertTrue(row[0].toString(), shown.get(0).startsWith("push_notif_display,1," + row[5] + ","));
        }

        // fewer than three cards draw none
        for (String cards : new String[]{"typenew=7;text=t", "typenew=1;title=t", "typenew=9;text=t", "typenew=8;timer=9;text=t"}) {
            // With only two cards in param7, each of these types must still add no drop row.
            assertEquals(cards, "", handle(push(cards + ";param7=0,9")));
        }
        // the expanded views get the picture and the text
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        // image_url now points at a real 4x4 PNG, so the expanded view is expected to get a
        // drawable.
        handle(push("typenew=9;text=won;image_url=" + picture.toURI() + more));
        View big = shadowOf(nm).getNotification(3).bigContentView.apply(app, new FrameLayout(app));
        assertNotNull(((ImageView) big.findViewById(R.id.imageView1)).getDrawable());
        handle(push("typenew=5;text=news" + more));
        // Type 5 with plain text puts its text and the button into the expanded view.
        assertEquals("news Join", texts(shadowOf(nm).getNotification(1).bigContentView.apply(app, new FrameLayout(app)), R.id.TextView1, R.id.JoinButton));
    }

    @Test
    public void outsideTheWindowThePushIsQueuedAndComesBackOnce() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        prefs.edit().putString("mf:t:user_configuration_pid", "12345").apply();
        // hour, minute, throttle experiment, minutes until the alarm (-1 shown now, -2 dropped)
        int[][] rows = {{23, 40, 2, 575}, {2, 15, 3, -2}, {8, 45, 3, 30}, {8, 45, 4, -2},
                {9, 0, 0, -1}, {23, 0, 0, 600}, {8, 30, 0, 30}, {23, 40, 0, 560}};
        // The rows fit an opening at 09:00 and 09:15. Throttle 0 at 23:40 queues 560 minutes
        // ahead, reaching 09:00. Throttle 2 at 23:40 queues 575 minutes, and throttle 3 at 08:45
        // queues 30, both reaching 09:15. Throttle 3 at 02:15 and throttle 4 at 08:45 drop.
        for (int[] row : rows) {
            nm.cancelAll();
            at(row[0], row[1]);
            // The throttle experiment is read from the same preferences file, so each row
            // overwrites the previous value.
            prefs.edit().putInt("exp:tpg_notifications_client_throttle", row[2]).apply();
            String reason = handle(push(WIN));
            ShadowAlarmManager.ScheduledAlarm alarm = queued(am);
            assertEquals(row[3] == -1, shadowOf(nm).getNotification(1) != null);
            assertEquals(row[3] == -2 ? "queNotifUCDrop" : "", reason);
            assertEquals(row[3] < 0, alarm == null);
            if (alarm != null) {
                // Allows 5000 ms of slack between the expected and the scheduled trigger time.
                assertEquals(row[3] * 60000L, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
                // Cancelled so that the next row's queued call finds only that row's own alarm.
                am.cancel(alarm.operation);
            }
        }

        // queued again at 23:40, redelivered through the receiver while still outside the window
        handle(push(WIN));
        // Firing the alarm hands the queued push to the receiver, which is expected to enqueue one
        // work intent once the looper idles.
        shadowOf(am).fireAlarm(queued(am));
        AppHost.idle();
        assertEquals(1, AppHost.Jobs.WORK.size());
        // Still outside the allowed hours, the redelivered push is dropped as notifQueued and not
        // queued a second time.
        assertEquals("notifQueued", handle(AppHost.Jobs.WORK.get(0)));
        assertNull(queued(am));
        List<String> stats = stats(true);
        assertTrue(has(stats, "debug,1,requedNotif,1,"));
        assertTrue(has(stats, "push_notif_client,1,clientDrop,notifQueued,1,"));
        // At 09:05 the same work intent is shown as the win layout.
        at(9, 5);
        assertEquals("", handle(AppHost.Jobs.WORK.get(0)));
        assertEquals(R.layout.winnotif, shadowOf(nm).getNotification(1).contentView.getLayoutId());
    }

    @Test
    public void onlyTheListedTypesMaySendAtNight() throws Exception {
        // By default only types 21 to 25 may send at night.
        for (int type = 1; type <= 28; type++) {
            assertEquals("type " + type, type >= 21 && type <= 25, NotificationScheduler.canSendAtNight(type, prefs));
        }
        // With the night experiment at 2 the lucky card type may also send, but only when prefs
        // are given; null prefs give false.
        prefs.edit().putInt("exp:tpg_lc_notif_night", 2).apply();
        assertTrue(NotificationScheduler.canSendAtNight(gold.PUSH_NOTIF_LUCKY_CARD, prefs));
        assertFalse(NotificationScheduler.canSendAtNight(gold.PUSH_NOTIF_LUCKY_CARD, null));

        // At 02:00 type 25 is shown under id 2, while type 26 adds nothing, so exactly one
        // notification remains.
        at(2, 0);
        assertEquals("", handle(push("typenew=25;title=t;text=expiring;param3=x,g,s;param4=p4;param5=p5")));
        assertEquals("expiring", shadowOf(nm).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        handle(push("typenew=26;title=t;text=missing;param4=p4;param5=p5"));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void dropsAreCountedWithTheirReasons() throws Exception {
        FirebaseMessaging fcm = Robolectric.buildService(FirebaseMessaging.class).create().get();
        // An empty bundle is dropped as emptyData. A CleverTap push is recognised, enqueues no
        // work and logs no clientReceive row.
        fcm.onMessageReceived(new RemoteMessage(new Bundle()));
        Bundle ct = push("wzrk_pn=true;wzrk_id=1;nm=from clevertap").getExtras();
        fcm.onMessageReceived(new RemoteMessage(ct));
        assertTrue(com.clevertap.android.sdk.CleverTapAPI.getNotificationInfo(ct).fromCleverTap);
        assertTrue(AppHost.Jobs.WORK.isEmpty());
        List<String> stats = stats(true);
        assertTrue(has(stats, "push_notif_client,1,clientDrop,emptyData,"));
        assertFalse(has(stats, "push_notif_client,1,clientReceive,"));

        long now = at(12, 0);
        // A missing typenew gives type-not-found. 99999999999 is larger than 2147483647, and the
        // test expects it to fail parsing.
        assertEquals("type-not-found", handle(push("title=no type")));
        assertEquals("type-parse-error", handle(push("typenew=99999999999")));
        // With param7 empty this gives bcast-app-killed while the background flag is false, and
        // no_notif_queued once it is set.
        assertEquals("bcast-app-killed", handle(push("typenew=7;text=t;param7=")));
        gold.is_app_on_background = true;
        assertEquals("no_notif_queued", handle(push("typenew=8;text=t;param7=")));
        // A background timestamp 60 seconds before now, stored in seconds, together with game mode
        // 100, drops WIN as app-bg-drop.
        prefs.edit().putString("mf:t:app_entered_background_timestamp", String.valueOf(now / 1000 - 60)).putInt("mf:t:game_mode", 100).commit();
        assertEquals("app-bg-drop", handle(push(WIN)));
        // Clearing the preferences removes those keys, so the next drop can only come from
        // notifications being disabled.
        prefs.edit().clear().commit();
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("notif_disabled", handle(push(WIN)));
        assertTrue(has(stats(true), "push_notif_client,1,clientDrop,notif_disabled,1,"));
    }

    @Test
    public void popupAndAdPushesReachTheGameAndOthersAreDroppedInForeground() throws Exception {
        // While a payment is in progress, even the invite type is dropped.
        gold.is_payment_in_progress = true;
        assertEquals("app-fg-payment-drop", handle(push("typenew=2;param1=a;param2=b;param3=c")));
        gold.is_payment_in_progress = false;
        // Discards the rows collected so far, so the checks at the end see only this test's
        // foreground rows.
        stats(true);

        prefs.edit().putString("mf:t:user_configuration_pid", "42").commit();
        gold activity = AppHost.launch().get();
        // Set again after the launch so they hold for the remaining pushes.
        BelratoConfigs.STATS_BATCH_SIZE = 1000;
        BelratoConfigs.STATS_DISPATCH_TIMEOUT = Integer.MAX_VALUE;
        AdMediator.init(2, activity, "placement");
        // Type 13 param1 is a count and '&', then |-separated fields; the game gets them as
        // Gift,load,ad7,Sub,1. Without the leading count the push is dropped as chips_gift_drop_2.
        handle(push("typenew=13;param1=1&Gift|load|Sub|ad7;param5=p5"));
        handle(push("typenew=2;param1=a;param2=b;param3=c"));
        handle(push("typenew=21;param1=100&Paid;param3=m1&ord9"));
        assertEquals("chips_gift_drop_2", handle(push("typenew=13;param1=Gift|load|Sub|ad7")));
        // In front, a win push is dropped as unclasifiedDrop.
        assertEquals("unclasifiedDrop", handle(push(WIN)));
        handle(push("typenew=27;param1=42|500|1700000000|5;param2=3"));
        handle(push("typenew=28;param1=tx|No ads|Limit reached"));
        // Type 28 with only two parts is rejected as Invalid Ads Disable PN.
        assertEquals("Invalid Ads Disable PN", handle(push("typenew=28;param1=tx|No ads")));
        // The game calls are checked only after the main looper has idled.
        AppHost.idle();
        assertEquals("[showChipsGiftPopup(Gift,load,ad7,Sub,1)]", GameNatives.calls("showChipsGiftPopup").toString());
        assertEquals("[showInvite(a,b,c)]", GameNatives.calls("showInvite").toString());
        assertEquals("[showPaytmOrderStatusPopup(m1,ord9,100,Paid)]", GameNatives.calls("showPaytmOrderStatusPopup").toString());
        // 500, 3 and 1700000000 come from param1 and param2; only this prefix is compared.
        assertTrue(GameNatives.calls("videoAdReward").get(0).startsWith("videoAdReward(500,3,1700000000,"));
        assertEquals("[disableAdsButtonWithReason(No ads,Limit reached)]", GameNatives.calls("disableAdsButtonWithReason").toString());
        List<String> stats = stats(true);
        assertTrue(has(stats, "push_notif_display,1,invite_notification_app_in_fg,2,"));
        assertTrue(has(stats, "push_notif_display,1,paytm_order_status_app_in_fg,21,m1,ord9,"));
        assertTrue(has(stats, "debug,1,ads_debug,reward_pn_received,500,"));
        // None of these pushes posts a notification while gold is in front.
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * Splits on ';' and then at the first '=' only, so a value may contain '=' but never ';', and
     * each value is stored as a String extra.
     */
    private static Intent push(String payload) {
        Intent intent = new Intent();
        for (String pair : payload.split(";")) {
            intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return intent;
    }

    /** Runs the work on a new scheduler and returns the reason of its last drop row ("" if none). */
    private String handle(Intent work) throws Exception {
        // Earlier rows are removed from the later list once each, leaving only the rows this call
        // added. reduce then keeps the fourth field of the last drop row, or "" when there is
        // none.
        List<String> before = stats(false);
        Robolectric.buildService(NotificationScheduler.class).create().get().onHandleWork(work);
        List<String> after = stats(false);
        before.forEach(after::remove);
        return after.stream().filter(row -> row.startsWith("push_notif_client,1,clientDrop,"))
                .map(row -> row.split(",")[3]).reduce("", (first, last) -> last);
    }

    /** The alarm that hands a push to FcmBroadcastReceiver (WorkManager sets one of its own). */
    private ShadowAlarmManager.ScheduledAlarm queued(AlarmManager am) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(FcmBroadcastReceiver.class.getName())) return alarm;
        }
        return null;
    }

    /** Moves Android's clock forward to the next hour:minute (it does not go back). */
    private static long at(int hour, int minute) {
        // Sets hour and minute on today's date and moves a day ahead if that is not after now,
        // e.g. asking 09:00 at noon gives 09:00 tomorrow. Seconds and milliseconds carry over from
        // the current time.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(ShadowSystem.currentTimeMillis());
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        if (now.getTimeInMillis() <= ShadowSystem.currentTimeMillis()) now.add(Calendar.DATE, 1);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        return now.getTimeInMillis();
    }

    /** The texts of the visible views among ids, space separated. */
    private static String texts(View view, int... ids) {
        // Views that are missing or not VISIBLE are skipped, so hidden card parts add nothing.
        List<String> all = new ArrayList<>();
        for (int id : ids) {
            TextView text = view.findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE) all.add(text.getText().toString());
        }
        return String.join(" ", all);
    }

    private static boolean has(List<String> rows, String prefix) {
        return rows.stream().anyMatch(row -> row.startsWith(prefix));
    }

    /** Stats rows wherever StatsController holds them (its two queues, its file); take clears them. */
    private List<String> stats(boolean take) throws Exception {
        List<String> rows = new ArrayList<>();
        // Both queues are read by reflection; with take set, each one is cleared after copying.
        for (String name : new String[]{"statsFillQueue", "statsFlushQueue"}) {
            Collection<String> queue = ReflectionHelpers.getField(StatsController.sharedController(), name);
            rows.addAll(queue);
            if (take) queue.clear();
        }
        // Files ending in unflushed_counter_stats.bin are read line by line and, with take set,
        // deleted.
        for (File file : app.getFilesDir().listFiles((dir, name) -> name.endsWith("unflushed_counter_stats.bin"))) {
            rows.addAll(Files.readAllLines(file.toPath()));
            if (take) file.delete();
        }
        return rows;
    }
}
