package com.belrato.hd.gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What Android and the game's servers give the app around a test: the app's providers started
 * as at process start (Robolectric leaves them to first use), static state cleared between tests,
 * and the server addresses pointed at a LocalServer on this machine.
 */
public final class AppHost {

    /**
     * JobScheduler that keeps each enqueued work item's intent, which Android would hand to the
     * job service (Robolectric runs no job). Registered in robolectric.properties.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Copy-on-write, so a test can iterate it while work is still being enqueued. start()
         * clears it, so it holds only the current test's intents.
         */
        public static final List<Intent> WORK = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Recorded before the real enqueue, so the intent is kept whatever the superclass then
            // does.
            WORK.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what an earlier test left in the app's statics, then starts the app's providers. */
    public static void start() throws Exception {
        // Each singleton is nulled so that the next use builds it anew against this test's
        // application.
        ReflectionHelpers.setStaticField(StatsController.class, "_statsController", null);
        ReflectionHelpers.setStaticField(NotificationDataParser.class, "_instance", null);
        ReflectionHelpers.setStaticField(PaymentController.class, "_paymentInstance", null);
        ReflectionHelpers.setStaticField(com.belrato.hd.gold.ads.AdMediator.class, "currentMediation", null);
        ReflectionHelpers.setStaticField(com.belrato.hd.gold.ads.AdMediator.class, "isActivityPaused", false);
        BelratoConfigs.configInitCompleted = false;
        gold._staticInstance = null;
        gold.is_app_on_foreground = false;
        gold.is_app_on_background = false;
        gold.is_payment_in_progress = false;
        gold.user_leave_game = false;
        gold.pendingPurchase = null;
        // Calls and work left from an earlier test would otherwise satisfy an await condition at
        // once.
        GameNatives.CALLS.clear();
        Jobs.WORK.clear();
        CleverTapAPI.setInstances(null);
        FirebaseApp.clearInstancesForTest();
        // Both WorkManager instances are nulled, so the next initialization binds to this test's
        // application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        // Acquiring a client makes Robolectric create each declared provider, as Android does at
        // process start. The client is closed at once because only that creation matters.
        for (ProviderInfo provider : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            ContentProviderClient client = app().getContentResolver().acquireContentProviderClient(provider.authority);
            client.close();
        }
        // Offline mode keeps CleverTap from sending events over the network during tests.
        CleverTapAPI.getDefaultInstance(app()).setOffline(true);
    }

    /** Loads the settings and points the state, stats and payment addresses at server. */
    public static void pointAt(LocalServer server) {
        // Runs first, so any address it loads is replaced below by the local server's.
        BelratoConfigs.initConfigs(app());
        BelratoConfigs.BINGO_STATE_SERVER_ADDRESS = server.address();
        BelratoConfigs.BINGO_STATS_SERVER_ADDRESS = server.address();
        BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS = server.address();
        BelratoConfigs.BINGO_PAYMENT_SERVER_ADDRESS = server.address();
    }

    /** Launches gold through create, start and resume, as Android does. */
    public static ActivityController<gold> launch() {
        return Robolectric.buildActivity(gold.class).setup();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds; fails after about 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // counted, not timed: the project's package, tests included, runs on Robolectric's clock
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // A real sleep gives other threads time between idles. 1000 rounds × 20 ms gives the
            // 20 s in the message.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 20 s");
    }
}
