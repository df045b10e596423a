/*
 * Tests the purchase path from gold.startPurchaseFlow through PaymentController.validatePayment to
 * LocalServer's /purchase/ endpoint and on to the game natives. setUp routes payment requests
 * through Android's HTTP stack, points the app at a new server, launches gold and stores the pid
 * p1. The tests cover a 200 that reaches handleResult, an unpaid purchase that never contacts the
 * server, and a 420 that ends the flow. They also cover 500s counted under RETRY_KEY until the
 * flow ends, other answers retried after growing delays with a single orderProcessing call, and a
 * closed server retried without orderProcessing.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.belrato.inappbilling.util.Purchase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaymentControllerTest {

    /**
     * The order id, token and payload of this purchase reappear as order_id, token and payload in
     * the request query, and the whole JSON as dataString.
     */
    private static final String JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"gold_500\",\"purchaseToken\":\"tok\",\"developerPayload\":\"dp\"}";
    private static final String RETRY_KEY = "mf:t:retry_purchase_package_500";

    private LocalServer server;
    private gold activity;
    private Purchase purchase;

    /**
     * postHTTP reads a 4xx/5xx answer through the FileNotFoundException Android's HTTP stack throws;
     * the JVM's stack Robolectric leaves in place throws a plain IOException instead. The payment
     * endpoint is routed through android-all's own stack; other addresses keep the JVM's.
     */
    private static synchronized void androidHttpForPayments() throws IOException {
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws on a second call,
        // so a system property records that it is set and later setUps return early.
        if (System.getProperty("gold.test.androidHttp") != null) {
            return;
        }
        System.setProperty("gold.test.androidHttp", "on");
        // Built before the factory is installed, so it keeps the JVM's default http handler; new
        // URL(jvm, spec) reuses that handler for every non-payment address.
        final URL jvm = new URL("http://localhost/");
        final URLStreamHandler android = new com.android.okhttp.HttpHandler();
        // Only http gets the routing handler; returning null for any other protocol leaves the
        // JVM's default in place.
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // A path such as /purchase/p1/finish opens through the com.android.okhttp handler;
                // every other path opens through the JVM's handler.
                return u.getPath().startsWith("/purchase/")
                        ? new URL(null, u.toString(), android).openConnection() : new URL(jvm, u.toString()).openConnection();
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        androidHttpForPayments();
        AppHost.start();
        server = new LocalServer();
        AppHost.pointAt(server);
        BelratoConfigs.STATS_HANDLER_TIMEOUT = 3600000; // keeps the stats pass out of the retry delays
        activity = AppHost.launch().get();
        // p1 becomes the pid in both the payment path and its query.
        AppHost.app().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("mf:t:user_configuration_pid", "p1").commit();
        purchase = new Purchase(JSON, "sig");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theGamesPurchaseIsPaidCheckedWithThePaymentServerAndA200ReachesTheGame() throws Exception {
        server.answer(200);
        // The currency set here is expected to come back as currency=INR in the query.
        activity.mHelper.setPriceCurrencyCode("gold_500", "INR");
        activity.mHelper.setPurchase(purchase);
        // The purchase is placed in pendingPurchase so the test can check that handling the 200
        // removes it.
        gold.pendingPurchase = new ArrayList<>(Collections.singletonList(purchase));

        gold.startPurchaseFlow("gold_500", "gs");
        assertTrue(gold.is_payment_in_progress);
        // Delivers RESULT_OK to the activity the purchase flow started, which is expected to clear
        // the in-progress flag.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(gold.is_payment_in_progress);

        LocalServer.Request request = server.next("/purchase/p1/finish");
        assertNotNull(request);
        assertEquals("POST", request.method);
        // Every parameter travels in the query of a POST; the JSON is URL-encoded and empty values
        // stay as key=.
        assertEquals("pid=p1&dataString=" + URLEncoder.encode(JSON, "UTF-8") + "&signature=sig&device_type=1"
                + "&payment_method=1&sn_access_token=&order_id=GPA.1&nv=2&installOS=gplay&ga_id=&unique_id="
                + "&h=hash-of-p1&currency=INR&token=tok&payload=dp&gullakSecret=gs", request.query);
        AppHost.await(() -> !GameNatives.calls("handleResult").isEmpty());
        // The game receives the server's body, answer 200, together with the 500 and the order id
        // GPA.1.
        assertEquals("[handleResult(answer 200,500,GPA.1)]", GameNatives.calls("handleResult").toString());
        assertEquals(1, GameNatives.calls("trackPaymentStartTime").size());
        assertTrue(gold.pendingPurchase.isEmpty());
    }

    @Test
    public void anUnpaidPurchaseEndsTheGamesFlowWithoutThePaymentServer() throws Exception {
        // Nothing is set on mHelper here, so the flow is expected to end at once with empty fields
        // and without any request.
        gold.startPurchaseFlow("gold_500", "gs");
        assertFalse(gold.is_payment_in_progress);
        AppHost.await(() -> !GameNatives.calls("finishPurchaseFlow").isEmpty());
        assertEquals("[finishPurchaseFlow(500,,)]", GameNatives.calls("finishPurchaseFlow").toString());
        // gets waits 500 counted milliseconds for any /purchase/ request and must see none.
        assertFalse(server.gets("/purchase/", 500));
    }

    @Test
    public void a420EndsTheFlowAnd500sAreRetriedUpToMaxPaymentRetry() throws Exception {
        // A 420 ends the flow after one request, calls finishPurchaseFlow with the order id, and
        // leaves RETRY_KEY at 0.
        server.answer(420);
        PaymentController.getInstance().validatePayment(purchase, "p1", true, "");
        assertNotNull(server.next("/purchase/"));
        AppHost.await(() -> !GameNatives.calls("finishPurchaseFlow").isEmpty());
        assertEquals("[finishPurchaseFlow(500,,GPA.1)]", GameNatives.calls("finishPurchaseFlow").toString());
        assertEquals(0, Cocos2dxHelper.getIntegerForKey(RETRY_KEY, 0));

        // four 500s already counted: the fifth is retried at once, the sixth ends the flow
        GameNatives.CALLS.clear();
        server.answer(500);
        // From 4, the first 500 raises the count to 5 and is retried. The second ends the flow
        // without counting, so RETRY_KEY stays at 5 and no third request follows.
        Cocos2dxHelper.setIntegerForKey(RETRY_KEY, 4);
        PaymentController.getInstance().validatePayment(purchase, "p1", true, "");
        assertNotNull(server.next("/purchase/"));
        assertNotNull(server.next("/purchase/"));
        AppHost.await(() -> !GameNatives.calls("finishPurchaseFlow").isEmpty());
        assertEquals(5, Cocos2dxHelper.getIntegerForKey(RETRY_KEY, 0));
        assertFalse(server.gets("/purchase/", 500));
        // Unlike the 403 case, 500s never call orderProcessing.
        assertTrue(GameNatives.calls("orderProcessing").isEmpty());
    }

    @Test
    public void anotherAnswerCallsOrderProcessingOnceAndRetriesWithGrowingDelays() throws Exception {
        // LocalServer refuses with 403
        PaymentController.getInstance().validatePayment(purchase, "p1", true, "gs");
        // gullakSecret is sent only with the first request; the first retry follows at once and
        // leaves it out.
        assertTrue(server.next("/purchase/p1/finish").query.endsWith("gullakSecret=gs"));
        assertFalse(server.next("/purchase/p1/finish").query.contains("gullakSecret"));
        // The later retries wait 30, 60, 180 and 180 seconds. Each pass waits until the next
        // main-looper task is due exactly that far ahead, advances the looper by that much, and
        // expects one more request.
        for (long seconds : new long[] {30, 60, 180, 180}) {
            // due is taken from the clock before waiting; the lambda compares the scheduled task
            // time against it.
            long due = SystemClock.uptimeMillis() + seconds * 1000;
            AppHost.await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() == due);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            assertNotNull(server.next("/purchase/p1/finish"));
        }
        // Two immediate requests and four delayed ones make six attempts, so RETRY_KEY ends at 6.
        AppHost.await(() -> Cocos2dxHelper.getIntegerForKey(RETRY_KEY, 0) == 6);
        // orderProcessing is called once in all, carrying the answer code as CODE:403, despite the
        // six attempts.
        assertEquals("[orderProcessing(true,500,CODE:403)]", GameNatives.calls("orderProcessing").toString());
        // The purchase stays in pendingPurchase after the retries.
        assertTrue(gold.pendingPurchase.contains(purchase));
    }

    @Test
    public void noAnswerIsRetriedWithoutOrderProcessing() throws Exception {
        // Closing the server first makes every request fail to connect, so no answer code ever
        // reaches the controller.
        server.close();
        PaymentController.getInstance().validatePayment(purchase, "p1", true, "");
        // Two or more counted attempts show that retries still happen when no answer comes at all.
        AppHost.await(() -> Cocos2dxHelper.getIntegerForKey(RETRY_KEY, 0) >= 2);
        assertTrue(GameNatives.calls("orderProcessing").isEmpty());
    }
}
