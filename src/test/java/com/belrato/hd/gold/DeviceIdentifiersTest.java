/*
 * Checks the identifier string gold hands to the game at start. It does this under a fake phone
 * identity and under different permissions and build fingerprints. Each test launches gold, then
 * waits on the main looper until the recorded native call appears.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifiersTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        AppHost.pointAt(server);
        // The fake IMEI and IMSI set here only show up in the identifiers when READ_PHONE_STATE is
        // granted.
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("imei1");
        shadowOf(telephony).setSubscriberId("imsi1");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String identifiersFromGoldsStart() throws Exception {
        AppHost.launch();
        AppHost.await(() -> !GameNatives.calls("updateIdentifiers").isEmpty());
        // Compares the whole list rather than its first entry, so a second updateIdentifiers call
        // during start also fails the assertion.
        return GameNatives.calls("updateIdentifiers").toString();
    }

    // easydeviceinfo answers "unknown" for the GSF id and the wifi names under Robolectric
    @Test
    public void goldsStartHandsTheDeviceIdentifiersToTheGame() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("[updateIdentifiers(gsfID:unknown;imei:imei1;imsi:imsi1;wifissid:unknown:unknown;)]", identifiersFromGoldsStart());
    }

    @Test
    public void anEmulatorIsMarkedAndWithoutThePhonePermissionImeiAndImsiAreLeftOut() throws Exception {
        // A generic SDK fingerprint is what marks the device as an emulator here.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:user/release-keys");
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission denied, the imei and imsi entries are dropped, and "emulator:true;"
        // is appended after the wifi entry.
        assertEquals("[updateIdentifiers(gsfID:unknown;wifissid:unknown:unknown;emulator:true;)]", identifiersFromGoldsStart());
    }
}
