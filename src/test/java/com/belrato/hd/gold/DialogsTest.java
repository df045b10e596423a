package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.model.GameRequestContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private LocalServer server;
    private gold activity;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        AppHost.pointAt(server);
        activity = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Dialog show(DialogFragment fragment, Bundle args) {
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "dialog");
        activity.getFragmentManager().executePendingTransactions();
        AppHost.idle();
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private OpenPermSettingsDialog settingsDialog() {
        OpenPermSettingsDialog fragment = new OpenPermSettingsDialog();
        fragment.setDialogListener(new OpenPermSettingsDialog.OpenPermSettingsDialogListener() {
            public void onOpenSettingsClicked() { heard.add("settings"); }
            public void onCancelled() { heard.add("cancelled"); }
        });
        return fragment;
    }

    @Test
    public void theSettingsDialogShowsItsTextsAndReportsTheButtonAndACancel() {
        Dialog dialog = show(settingsDialog(), null);
        assertEquals("To keep playing, open Permissions in App Info and allow the phone permission.", text(dialog, R.id.openSettingsHelpTV));
        assertEquals("Note: the game only reads your phone state to keep your account safe.", text(dialog, R.id.openPermSettingsDisclaimerTV));
        dialog.findViewById(R.id.openPermSettingsBtn).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());

        dialog = show(settingsDialog(), new Bundle());
        dialog.onBackPressed();
        AppHost.idle();
        assertFalse(dialog.isShowing());

        Bundle notCancellable = new Bundle();
        notCancellable.putBoolean(OpenPermSettingsDialog.CANCELLABLE_ARG_KEY, false);
        dialog = show(settingsDialog(), notCancellable);
        dialog.onBackPressed();
        AppHost.idle();
        assertTrue(dialog.isShowing());
        assertEquals("[settings, cancelled]", heard.toString());
    }

    @Test
    public void theExplanationDialogShowsThePartsOfItsTypeAndReportsItOnAllow() {
        for (int type : new int[] {1, 2, 3}) {
            PermissionExplanationDialog fragment = new PermissionExplanationDialog();
            fragment.setDialogListener(read -> heard.add("read " + read));
            Bundle args = new Bundle();
            args.putInt(PermissionExplanationDialog.EXPLANATION_TYPE_KEY, type);
            Dialog dialog = show(fragment, args);
            boolean combined = dialog.findViewById(R.id.combinedExplRelativeLayout).getVisibility() == View.VISIBLE;
            boolean single = dialog.findViewById(R.id.explRelativeLayout).getVisibility() == View.VISIBLE;
            heard.add(type + ": " + combined + " " + single + " " + text(dialog, R.id.explTV));
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.permEduAllowBtn).performClick();
            AppHost.idle();
            assertFalse(dialog.isShowing());
        }
        assertEquals("[1: true false , read 1, "
                + "2: false true The game needs your accounts to sign you in., read 2, "
                + "3: false true The game needs your accounts and phone state to sign you in and keep your account safe., read 3]",
                heard.toString());
    }

    @Test
    public void aGameRequestOpensFacebooksWebDialog() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.INTERNET);
        new TPGGameRequestDialog(activity).show(new GameRequestContent.Builder().setMessage("Join my table").setTo("1234").build());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, FacebookActivity.class), started.getComponent());
        Bundle webDialog = NativeProtocol.getMethodArgumentsFromIntent(started);
        assertEquals("apprequests", webDialog.getString("action"));
        assertEquals("Join my table", webDialog.getBundle("params").getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
