/*
 * Runs one launch of the gold activity under Robolectric and prints what it sees instead of
 * asserting anything. It starts AppHost, opens a LocalServer that answers 200, points the app at
 * it and launches the activity. It then logs the loaded BelratoConfigs values, the first stats
 * request, the identifiers the game received, the permission explanation fragment and the Play
 * Games and ad state. Last, it walks the activity through pause, stop, restart, resume and
 * destroy, printing both lifecycle flags after each step.
 */
package com.belrato.hd.gold;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The app's start on this machine (README): Robolectric is the Android host, the stand-ins in
 * stubs/ play the engine and the outside services, and a LocalServer plays the game's servers.
 * Not part of the test run; run it with mvn -q test -Dtest=GoldLaunch.
 */
@RunWith(RobolectricTestRunner.class)
public class GoldLaunch {

    /**
     * Every line carries the [gold] prefix, so this printout can be picked out of the rest of the
     * test output.
     */
    private static void say(String line) {
        System.out.println("[gold] " + line);
    }

    /**
     * Reads the two static lifecycle flags on gold at the moment of the call, so each printed line
     * shows the state right after the preceding transition.
     */
    private static String flags() {
        return "foreground=" + gold.is_app_on_foreground + " background=" + gold.is_app_on_background;
    }

    @Test
    public void launch() throws Exception {
        AppHost.start();
        // try-with-resources closes the server, which stops its HttpServer, even when a later step
        // throws.
        try (LocalServer server = new LocalServer()) {
            server.answer(200);
            AppHost.pointAt(server);
            say("game's servers (stand-in) at " + server.address());

            ActivityController<gold> app = AppHost.launch();
            say("launched " + app.get().getComponentName().flattenToShortString() + " through create, start, resume: " + flags());
            say("settings: state " + BelratoConfigs.BINGO_STATE_SERVER_ADDRESS + ", stats batch " + BelratoConfigs.STATS_BATCH_SIZE
                    + ", stats file batch " + BelratoConfigs.STATS_FILE_BATCH_SIZE + ", installOS " + BelratoConfigs.APP_CONFIG.getString("installOS"));
            // next waits up to 10000 counted milliseconds for a /stats/s request; null means none
            // came and is printed as nothing, otherwise the form-encoded body is decoded for
            // reading.
            LocalServer.Request stats = server.next("/stats/s");
            say("stats handler running, server got: " + (stats == null ? "nothing" : URLDecoder.decode(stats.body, StandardCharsets.UTF_8)));
            // Blocks until the game side has recorded at least one updateIdentifiers call, so the
            // next line never prints an empty list too early.
            AppHost.await(() -> !GameNatives.calls("updateIdentifiers").isEmpty());
            say("game got " + GameNatives.calls("updateIdentifiers"));
            // A fragment that is missing and one that exists but is hidden both print false.
            android.app.Fragment explanation = app.get().getFragmentManager().findFragmentByTag("permission_explanation");
            say("permission explanation showing: " + (explanation != null && explanation.isVisible()));
            say("Play Games available: " + GameServicesHelper.isGPlayAvailable() + ", ad strategy: '" + com.belrato.hd.gold.ads.AdMediator.getMediationName() + "'");

            app.pause();
            say("paused: " + flags());
            app.stop();
            say("stopped: " + flags());
            app.restart().resume();
            say("resumed: " + flags());
            app.pause().stop().destroy();
            say("destroyed: " + flags() + ", running instance " + gold._staticInstance);
        }
    }
}
