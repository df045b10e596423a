/*
 * Drives gold's permission explanations, the permission requests and the open-settings dialog the
 * way a user and Android would. Each test launches gold, taps through the dialog shown, and feeds
 * permission results back by calling onRequestPermissionsResult. Checks are made on which dialog
 * is showing, which permissions are asked for, which activity is started, and which identifiers
 * reach the game.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Two denials, one per permission in the combined request; each use passes the same request's
     * permission array.
     */
    private static final int[] REFUSED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        AppHost.pointAt(server);
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("imei1");
        shadowOf(telephony).setSubscriberId("imsi1");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The dialog gold shows now, or null. */
    private static Dialog shown() {
        // Idles first so a dialog that gold posts to the main looper is showing before it is
        // looked up.
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so the showing state is checked to report null
        // once it is gone.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps allow on the explanation gold shows: Android asks, and this returns what for. */
    private static ShadowActivity.PermissionsRequest allow(gold activity) {
        // This throws a NullPointerException if no dialog is showing, so each caller must first
        // have launched gold with a permission still missing.
        shown().findViewById(R.id.permEduAllowBtn).performClick();
        // The request has to go through Android's permission activity; asserting its action proves
        // a request was made, not only a dialog shown.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void withoutThePhonePermissionGoldExplainsAsksAndAGrantHandsImeiAndImsiToTheGame() throws Exception {
        gold activity = AppHost.launch().get();
        assertEquals(View.VISIBLE, shown().findViewById(R.id.combinedExplRelativeLayout).getVisibility());
        ShadowActivity.PermissionsRequest asked = allow(activity);
        // With both permissions missing, a single request asks for them together, accounts first.
        assertEquals("[android.permission.GET_ACCOUNTS, android.permission.READ_PHONE_STATE]", Arrays.toString(asked.requestedPermissions));
        assertNull(shown());

        // The first identifiers are sent without imei and imsi; clearing them lets the next wait
        // see only the call that follows the grant.
        AppHost.await(() -> !GameNatives.calls("updateIdentifiers").isEmpty());
        GameNatives.CALLS.clear();
        // The grant is applied to the app before the result is delivered, so the identifiers read
        // afterwards see the permission as held.
        shadowOf(AppHost.app()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppHost.await(() -> !GameNatives.calls("updateIdentifiers").isEmpty());
        assertEquals("[updateIdentifiers(gsfID:unknown;imei:imei1;imsi:imsi1;wifissid:unknown:unknown;)]", GameNatives.calls("updateIdentifiers").toString());
        assertNull(shown());
    }

    @Test
    public void onlyTheAccountsPermissionMissingIsExplainedAndAskedAloneAndWithBothGrantedNothingShows() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        gold activity = AppHost.launch().get();
        assertEquals("The game needs your accounts to sign you in.", text(shown(), R.id.explTV));
        // Only the missing permission is requested, not the one already granted.
        assertEquals("[android.permission.GET_ACCOUNTS]", Arrays.toString(allow(activity).requestedPermissions));

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // A fresh launch with both permissions held must show no explanation at all.
        AppHost.launch();
        assertNull(shown());
    }

    @Test
    public void thePhonePermissionRefusedForGoodAsksToOpenTheAppsSettings() {
        gold activity = AppHost.launch().get();
        ShadowActivity.PermissionsRequest asked = allow(activity);
        // refused once: Android would still explain it, so gold shows nothing
        shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, REFUSED);
        // While Android would still show a rationale, the refusal is not treated as final and no
        // settings dialog appears.
        assertNull(shown());

        shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, REFUSED);
        // Without a rationale the refusal counts as permanent, and gold offers the app's settings
        // screen instead.
        Dialog settings = shown();
        assertEquals("To keep playing, open Permissions in App Info and allow the phone permission.", text(settings, R.id.openSettingsHelpTV));
        assertEquals("Note: the game only reads your phone state to keep your account safe.", text(settings, R.id.openPermSettingsDisclaimerTV));
        // Backing out only closes the dialog; the next check confirms that no settings activity
        // was started.
        settings.onBackPressed();
        assertNull(shown());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Refusing again brings the settings dialog back. The tap then dismisses it and opens the
        // app-details screen for this package.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, REFUSED);
        shown().findViewById(R.id.openPermSettingsBtn).performClick();
        assertNull(shown());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.belrato.hd.gold", started.getDataString());
    }

    @Test
    public void theGamesRequestOpensFacebooksWebDialog() {
        gold activity = AppHost.launch().get();
        // The permission is granted after launch but before the request, which is the point where
        // the Facebook dialog is built.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.INTERNET);
        gold.showGameRequest("Poker night", "Join my table", "1234,5678");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, FacebookActivity.class), started.getComponent());
        // Facebook's protocol packs the web dialog's action and params into the intent's extras;
        // this unpacks them.
        Bundle webDialog = NativeProtocol.getMethodArgumentsFromIntent(started);
        assertEquals("apprequests", webDialog.getString("action"));
        Bundle params = webDialog.getBundle("params");
        assertEquals("Poker night Join my table 1234,5678", params.getString("title") + " " + params.getString("message") + " " + params.getString("to"));
        // Exactly one activity is started for the request.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
