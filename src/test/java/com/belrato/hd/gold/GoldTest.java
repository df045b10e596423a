/*
 * Checks the start of the gold activity and the loading of its settings. The first test launches
 * against a LocalServer answering 200, checks the settings, the billing helper, the HTTPS verifier
 * and the notification channel, then waits for the stats handler's first row. It then follows the
 * lifecycle flags through each transition. The second test shows that settings fail to load from a
 * context without assets and still load afterwards from the real one. AppHost.start runs before
 * each test.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class GoldTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void startLoadsSettingsStartsStatsAndFollowsTheLifecycle() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Without answer(200), LocalServer replies 403 to every request.
            server.answer(200);
            AppHost.pointAt(server);
            ActivityController<gold> controller = AppHost.launch();

            // The launched activity is expected to register itself as gold's static instance;
            // destroying it clears this again at the end.
            assertSame(controller.get(), gold._staticInstance);
            assertTrue(BelratoConfigs.configInitCompleted);
            assertEquals(10, BelratoConfigs.STATS_BATCH_SIZE);
            assertEquals("gplay", BelratoConfigs.APP_CONFIG.getString("installOS"));
            assertNotNull(controller.get().mHelper);
            // During start the app is expected to install its own default hostname verifier for
            // every HttpsURLConnection.
            assertTrue(HttpsURLConnection.getDefaultHostnameVerifier() instanceof TpgHostnameVerifier);
            NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(notifications.getNotificationChannel("DefaultChannelID"));

            // the stats handler's first pass sends its per-minute debug row at once
            LocalServer.Request stats = server.next("/stats/s");
            assertNotNull(stats);
            // The body arrives form-encoded, so it is decoded before matching; the prefix holds an
            // empty value after p= and the installOS value gplay checked above.
            assertTrue(URLDecoder.decode(stats.body, "UTF-8").startsWith("p=,gplay|debug,"));

            assertTrue(gold.is_app_on_foreground);
            assertFalse(gold.is_app_on_background);
            // Pause alone clears foreground without setting background; only stop sets background,
            // and restart plus resume swap them back.
            controller.pause();
            assertFalse(gold.is_app_on_foreground);
            assertFalse(gold.is_app_on_background);
            controller.stop();
            assertTrue(gold.is_app_on_background);
            controller.restart().resume();
            assertTrue(gold.is_app_on_foreground);
            assertFalse(gold.is_app_on_background);
            // After destroy, neither the static instance nor the background flag is left set.
            controller.pause().stop().destroy();
            assertNull(gold._staticInstance);
            assertFalse(gold.is_app_on_background);
        }
    }

    @Test
    public void settingsAreNotLoadedWithoutTheirAssetsAndLoadLater() throws Exception {
        // The no-argument constructor is reached by reflection, giving an AssetManager that lacks
        // the app's assets, so the settings files cannot be found through it.
        AssetManager noAssets = AssetManager.class.getDeclaredConstructor().newInstance();
        Resources noResources = new Resources(noAssets, AppHost.app().getResources().getDisplayMetrics(), null);
        // Wraps the real app context and swaps in only the empty resources, so every lookup except
        // resources behaves as usual.
        Context bare = new ContextWrapper(AppHost.app()) {
            @Override
            public Resources getResources() {
                return noResources;
            }
        };
        // The call with the bare context must return false and leave configInitCompleted false. A
        // later call with the real context then succeeds, so a failed load does not block a retry.
        assertFalse(BelratoConfigs.initConfigs(bare));
        assertFalse(BelratoConfigs.configInitCompleted);
        assertTrue(BelratoConfigs.initConfigs(AppHost.app()));
        assertEquals("https://stats.belrato.example", BelratoConfigs.BINGO_STATS_SERVER_ADDRESS);
        assertEquals(150, BelratoConfigs.STATS_FILE_BATCH_SIZE);
    }
}
