/*
 * Tests how install referrers reach the app's preferences, the game and the stats.
 * playStoreAnswers registers a Play Store package and binds its referrer service to a stub
 * returning a given referrer. install then connects a new InstallReferrerClient with an
 * InstallReferrerListener and idles the main looper, so the tests can read the Cocos2dx
 * preferences file. One test covers the referrer stored at launch, a dynamic link replacing the
 * referral code, and the stats rows sent for both. The other covers which referrers are stored and
 * when a clubs invite link is marked unconsumed.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InstallAttributionTest {

    /**
     * Appended to a referrer to make it a clubs invite; the text that follows utm_content= is
     * expected to become the stored invite link, e.g. L1.
     */
    private static final String CLUBS = "&utm_source=clubs&utm_campaign=clubs_invite_campaign&utm_content=";

    private LocalServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        server.answer(200);
        AppHost.pointAt(server);
        // Every stored referrer field is read back from this file under its mf:t: key.
        prefs = AppHost.app().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The Play Store's install referrer service, on this machine: it answers referrer to the app. */
    private static void playStoreAnswers(String referrer) {
        // This component is registered with the package manager, together with the Play Store
        // package and an intent filter for the bind action, so the referrer library can resolve
        // the service and bind to it.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(AppHost.app().getPackageManager()).installPackage(store);
        shadowOf(AppHost.app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        // Every bind to the service gets this stub; its c method returns the bundle with the
        // referrer under install_referrer, whatever the request holds.
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                return details;
            }
        });
    }

    private void install(String referrer) {
        playStoreAnswers(referrer);
        InstallReferrerClient client = InstallReferrerClient.newBuilder(AppHost.app()).build();
        client.startConnection(new InstallReferrerListener(client, new WeakReference<>(AppHost.app())));
        // Runs the queued connection callbacks so the listener has stored its values before the
        // test reads the preferences.
        AppHost.idle();
    }

    @Test
    public void goldsStartStoresTheReferrerAndADynamicLinksCodeReachesTheGameWithTheirStats() throws Exception {
        // Set up before launch, so the referrer client that gold starts itself finds the Play
        // Store at once.
        playStoreAnswers("referrer_id=r1&pid=p1&utm_source=fb&utm_campaign=c1&utm_content=ct1&utm_term=t1");
        gold activity = AppHost.launch().get();

        // All stored fields are joined into one string, so a single mismatch shows every value in
        // the failure message: pid, campaign, content, term, referral code and the fresh-install
        // flag.
        assertEquals("p1,c1,ct1,t1,r1,true", prefs.getString("mf:t:ref_pid", null) + "," + prefs.getString("mf:t:ref_campaign", null) + ","
                + prefs.getString("mf:t:ref_content", null) + "," + prefs.getString("mf:t:ref_term", null) + ","
                + prefs.getString("mf:t:referral_code", null) + "," + prefs.getBoolean("mf:t:ref_fresh_install", false));

        // A dynamic link with referrer_id=r9 is expected to replace the stored referral code r1;
        // the activity is passed through the weak reference this time.
        new InstallReferrerListener(null, new WeakReference<>(activity)).onSuccess(new PendingDynamicLinkData(
                "https://belrato.page.link/?referrer_id=r9&pid=p9&utm_campaign=c9&utm_content=ct9&utm_term=t9", 0, 0L, null) {});
        assertEquals("r9", Cocos2dxHelper.getStringForKey("mf:t:referral_code", ""));

        // Forty seconds of main-looper time give the stats pass room to run before the rows are
        // drained from the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40)); // the stats pass sends the rows
        String[] rows = {"|debug,1,install,p1,c1,ct1,t1,", "|debug,1,reopen,p9,c9,ct9,t9,", "|referral,1,reopen,p9,c9,ct9,t9,"};
        StringBuilder sent = new StringBuilder();
        LocalServer.Request request;
        // Decoded bodies are appended until all three rows have been seen. If the server's queue
        // runs dry first, request ends as null and the assertion prints everything that was sent.
        while ((request = server.next("/stats/s")) != null) {
            sent.append(URLDecoder.decode(request.body, "UTF-8"));
            if (sent.indexOf(rows[0]) >= 0 && sent.indexOf(rows[1]) >= 0 && sent.indexOf(rows[2]) >= 0) {
                break;
            }
        }
        assertNotNull(sent.toString(), request);
    }

    @Test
    public void onlyANonZeroReferrerIsStoredOnlyOnceAndAChangedInviteLinkIsUnconsumed() {
        AppHost.launch(); // no Play Store yet: gold's own client is told the feature is not supported
        // A referrer_id of 0 and a referrer without any referrer_id are both expected to store
        // nothing, neither the pid nor the invite link.
        install("referrer_id=0&pid=p0" + CLUBS + "L0");
        install("pid=p0" + CLUBS + "L0");
        assertNull(prefs.getString("mf:t:ref_pid", null));
        assertNull(prefs.getString("mf:t:referral_code", null));
        assertNull(prefs.getString("mf:t:clubs_invite_link", null));

        // The first nonzero referrer stores pid, code and link, and marks the link unconsumed.
        install("referrer_id=r1&pid=p1" + CLUBS + "L1");
        assertEquals("L1", prefs.getString("mf:t:clubs_invite_link", null));
        assertFalse(prefs.getBoolean("mf:t:clubs_invite_link_consumed", true));
        prefs.edit().putBoolean("mf:t:clubs_invite_link_consumed", true).commit(); // the game used it

        // The same link L1 leaves the consumed flag set; only a different link, L2, replaces the
        // stored link and resets the flag to false.
        install("referrer_id=r2&pid=p2" + CLUBS + "L1");
        assertTrue(prefs.getBoolean("mf:t:clubs_invite_link_consumed", false));
        install("referrer_id=r3&pid=p3" + CLUBS + "L2");
        assertEquals("L2", prefs.getString("mf:t:clubs_invite_link", null));
        assertFalse(prefs.getBoolean("mf:t:clubs_invite_link_consumed", true));
        // The pid and the referral code keep their first stored values, p1 and r1, despite the
        // later referrers r2 and r3.
        assertEquals("p1", prefs.getString("mf:t:ref_pid", null));
        assertEquals("r1", prefs.getString("mf:t:referral_code", null));
    }
}
