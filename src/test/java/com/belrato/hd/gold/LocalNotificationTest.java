/*
 * Checks the local notifications the game asks for. show clears AppHost's work list, calls
 * gold.showLocalNotification, and hands the first enqueued intent to a new
 * LocalNotificationService. The test then reads the posted notifications and the stats rows. While
 * the activity is in front nothing is posted, but a display row is still recorded. After pause and
 * stop each case posts notification 0, whose tap intent opens gold with the type in its data.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private LocalServer server;
    private final NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        AppHost.pointAt(server);
        // A batch size of 1000 is meant to keep the rows where statsRows reads them.
        BelratoConfigs.STATS_BATCH_SIZE = 1000;
        // Every expected stats row carries this pid, p3.
        AppHost.app().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("mf:t:user_configuration_pid", "p3").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The game asks for a local notification; the work enqueued is handed to the service. */
    private void show(int type, String tracking, int optionNumber) {
        // Cleared first, so get(0) is always the work enqueued by this call.
        AppHost.Jobs.WORK.clear();
        gold.showLocalNotification("Title " + type, "Text " + type, type, tracking, optionNumber);
        Intent work = AppHost.Jobs.WORK.get(0);
        Robolectric.buildService(LocalNotificationService.class).create().get().onHandleWork(work);
    }

    private static String statsRows() {
        // Joins the fill queue, read by reflection, with the serialized stats file, so a row is
        // found whichever of the two holds it.
        Context app = AppHost.app();
        return ReflectionHelpers.getField(StatsController.sharedController(), "statsFillQueue").toString()
                + FileUtil.getFileContent(app.getFilesDir().getPath() + "/" + StatsController.sharedController().getSerializedStatsPrefixFileName(app));
    }

    @Test
    public void theGamesLocalNotificationIsPostedWithItsStatsOnlyWhenTheAppIsNotInFront() {
        ActivityController<gold> app = AppHost.launch();
        show(3, "", -1);
        // While the activity is resumed nothing is posted, yet a display row with the generic type
        // is still recorded.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(statsRows().contains("local_notif_display,1,generic_notif_display,,,,p3,"));

        app.pause().stop();
        // Each case gives the type, the tracking text, the option number and the rows expected.
        // Option number 1 adds a local_notif success row and puts 1 into the display row, while -1
        // leaves that field empty.
        Object[][] cases = {
                {2, "", 1, new String[]{"local_notif,1,display,daily_bonus_notif,success,local,p3,", "local_notif_display,1,daily_bonus_notif,local,1,,p3,"}},
                {2, "", -1, new String[]{"local_notif_display,1,daily_bonus_notif,local,,,p3,"}},
                {4, "ipl", -1, new String[]{"local_notif_display,1,cricket_deep_link_notif,,ipl,,p3,"}},
        };
        for (Object[] c : cases) {
            show((Integer) c[0], (String) c[1], (Integer) c[2]);
            // Every case posts under id 0, so each one replaces the last and only the latest is
            // inspected.
            Notification notification = shadowOf(notifications).getNotification(0);
            assertEquals("Title " + c[0], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Text " + c[0], notification.extras.getString(Notification.EXTRA_TEXT));
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(gold.class.getName(), tap.getComponent().getClassName());
            // The tap intent's data is a JSON object holding notifType local and the numeric type,
            // e.g. type 4 for the ipl case.
            assertEquals("{\"notifType\":\"local\",\"type\":" + c[0] + "}", tap.getDataString());
            for (String row : (String[]) c[3]) {
                assertTrue(row, statsRows().contains(row));
            }
        }
    }
}
