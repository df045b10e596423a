/*
 * Robolectric tests that drive the messaging service's onNewToken and check four outcomes: the
 * token saved in the "gold" preferences, a WorkManager job tagged uploadNewFCMTokenWork posting it
 * to a LocalServer, the token handed to CleverTap, and a stats row when the token is empty. setUp
 * starts AppHost, points it at a fresh server, seeds the pid that goes into the upload body and
 * marks the network usable, and only then creates the service. tearDown closes the server after
 * each test.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.PushConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private LocalServer server;
    private FirebaseMessaging service;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        AppHost.pointAt(server);
        // The pid "p7" stored here is what the first test expects to find in the upload body,
        // "pid=p7&token=tok-1".
        AppHost.app().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("mf:t:user_configuration_pid", "p7").commit();
        // the device's network is up and validated, as WorkManager's CONNECTED constraint asks
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever network getActiveNetwork() reports, so they
        // describe the network the app sees as active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        service = Robolectric.buildService(FirebaseMessaging.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the main looper until the upload work is in state, having run at least attempts times. */
    private static void awaitUpload(WorkInfo.State state, int attempts) throws Exception {
        AppHost.await(() -> {
            try {
                // Only the first WorkInfo with the tag is checked. An empty list makes get(0)
                // throw, and that exception, like the checked ones from get(), is rethrown as an
                // AssertionError.
                List<WorkInfo> work = WorkManager.getInstance().getWorkInfosByTag("uploadNewFCMTokenWork").get();
                // With attempts set to 0 a state match alone is enough. A higher value also
                // requires the job to have run at least that many times.
                return work.get(0).getState() == state && work.get(0).getRunAttemptCount() >= attempts;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aNewTokenIsStoredUploadedWithThePidAndGivenToCleverTap() throws Exception {
        server.answer(200);
        service.onNewToken("tok-1");

        assertEquals("tok-1", AppHost.app().getSharedPreferences("gold", 0).getString(FirebaseMessaging.PROPERTY_REG_ID, null));
        // Waiting for SUCCEEDED first ensures the upload has been made before the server's request
        // is read.
        awaitUpload(WorkInfo.State.SUCCEEDED, 0);
        assertEquals("pid=p7&token=tok-1", server.next("/device/token").body);
        assertEquals("tok-1", CleverTapAPI.getDefaultInstance(AppHost.app()).getDevicePushToken(PushConstants.PushType.FCM));
    }

    @Test
    public void aRefusedUploadIsRetriedAndAnEmptyTokenIsCounted() throws Exception {
        // No answer is set on the server for this test.
        service.onNewToken("");

        // ENQUEUED with at least one run attempt means the job ran once and is waiting for its
        // retry.
        awaitUpload(WorkInfo.State.ENQUEUED, 1);
        assertNotNull(server.next("/device/token"));
        // The private queue of pending stats rows is read by reflection. An empty token should
        // leave a row starting "debug,1,fcm,register,empty,".
        Queue<String> rows = ReflectionHelpers.getField(StatsController.sharedController(), "statsFillQueue");
        assertTrue(rows.toString(), rows.toString().contains("debug,1,fcm,register,empty,"));
    }
}
