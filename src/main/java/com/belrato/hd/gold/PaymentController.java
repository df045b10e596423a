/*
 * Sends a completed Google Play purchase to the payment server for validation on a background
 * thread. The server's status code decides the outcome: the result is handled, the purchase is
 * finished as failed, or it is queued for a later retry. A single shared instance keeps an
 * in-memory retry counter that sets how long to wait before pending purchases are reprocessed. A
 * retry count stored per package through Cocos2dxHelper decides when server errors stop being
 * retried. The request URL carries the purchase JSON, signature, token and device identifiers as
 * query parameters.
 */
package com.belrato.hd.gold;

import android.os.Handler;
import android.util.Log;

import com.belrato.inappbilling.util.Purchase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;

public class PaymentController {

    private static final String TAG = "PaymentController";
    /**
     * The worker thread calls helpers through this static field rather than through the instance,
     * so it relies on getInstance having created the instance first.
     */
    private static PaymentController _paymentInstance = null;
    /**
     * Session retry counter: reset to 0 on a 200 or 420 response, incremented after each scheduled
     * retry, and read both to pick the retry delay and to limit native order-processing calls to
     * the first failure.
     */
    private int payment_retry_count = 0;

    public static PaymentController getInstance() {
        if (_paymentInstance == null)
            _paymentInstance = new PaymentController();
        return _paymentInstance;
    }

    /**
     * A null purchase only records a stat and a log line; no request is sent and nothing is
     * queued.
     */
    public void validatePayment( Purchase purchase, String pid, boolean appload, final String gullakSecret)
    {
        if(purchase == null)
        {
            StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "validatePurchase" , "purchase_null" , "", "");
            Log.d(TAG, "purchase null in validatePayment");
        }
        else {

            final String order_id = purchase.getOrderId();
            final String sku = purchase.getSku();
            // The package id is the SKU text after the first underscore, so "coins_pack5" gives
            // "pack5"; with no underscore indexOf returns -1 and the whole SKU is used.
            String package_id = sku.substring(sku.indexOf("_") + 1, sku.length());

            // Stored retry count for this package, default 0; every retry path writes back this
            // value plus one.
            final int retry_count = Cocos2dxHelper.getIntegerForKey("mf:t:retry_purchase_package_" + package_id, 0);

            Log.d(TAG, "Purchase of item " + package_id + " is a success");
            StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "google_success", package_id, order_id );
            // The request and all status handling run on a new thread per call, so validatePayment
            // returns at once without a result.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    String request = buildUrl(purchase, pid, order_id, gullakSecret);
                    // The query carries tokens and signatures, so only the endpoint is logged
                    int queryStart = request.indexOf('?');
                    Log.d(TAG, "request in validatePayment : " + (queryStart >= 0 ? request.substring(0, queryStart) : request));
                    StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "sending_request", order_id, "" );
                    gold._staticInstance.callNativeTrackPaymentStartTime();
                    HttpResponse response = Utils.postHTTP(request);
                    if (response != null) {
                        int status_code = response.getStatusCode();
                        String resp_error_message = response.getStatusMessage();
                        Log.d(TAG, "In validatePayment response - status code : " + String.valueOf(status_code) + "Message : " + resp_error_message);
                        // Status 1 is treated as a transport failure and always retried; this
                        // branch does not check the maximum retry count.
                        if (status_code == 1) {
                            StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "io_exception", resp_error_message, order_id );
                            _paymentInstance.handlePaymentRetrySchedule(purchase, pid, appload, package_id, retry_count + 1);
                        }
                        else if (status_code == 200) {
                            Log.d(TAG, "In 200 in validatePayment");
                            StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "response_success", package_id, order_id);
                            // On success the server's status message is passed on as the result
                            // body.
                            gold.handleResult(resp_error_message, package_id, order_id);
                            payment_retry_count = 0;
                        }
                        else if (status_code == 420) {
                            Log.d(TAG, "In 420 in validatePayment");
                            StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "fraud_payment", package_id, order_id );
                            _paymentInstance.consumePaymentFailure(package_id, order_id);
                            payment_retry_count = 0;
                        }
                        else if (status_code == 500) {
                            Log.d(TAG, "In 500 in validatePayment");
                            // A cap of 6 is used when the base config has no max_payment_retry or
                            // the lookup throws.
                            int max_payment_retry_count = 6;
                            try
                            {
                                max_payment_retry_count = BelratoConfigs.BASE_CONFIG.getInt("max_payment_retry");
                            }
                            catch (Exception e)
                            {
                                // keep the default when the config lacks the field
                            }

                            // The count includes this attempt: with a cap of 6 and a stored count
                            // of 5, 5 + 1 >= 6, so the purchase is finished as failed instead of
                            // retried.
                            if((retry_count + 1) >= max_payment_retry_count)
                            {
                                //stop retrying
                                StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "max_retry_exhausted", package_id, order_id );
                                _paymentInstance.consumePaymentFailure(package_id, order_id);
                            }
                            else
                            {
                                StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "internal_error", package_id, order_id );
                                _paymentInstance.handlePaymentRetrySchedule(purchase, pid, appload, package_id, retry_count + 1);
                            }
                        }
                        else
                        {
                            Log.d(TAG, "In !500 in validatePayment");
                            StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "response_fail", package_id, order_id);
                            // Any other status code first reports order processing with that code,
                            // then schedules a retry with no cap applied.
                            _paymentInstance.launchOrderProcessing(purchase, appload, package_id, order_id, retry_count, status_code);
                            _paymentInstance.handlePaymentRetrySchedule(purchase, pid, appload, package_id, retry_count + 1);
                        }
                    } else {
                        Log.d(TAG, "In response null in validatePayment");
                        StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "response_null" , package_id, order_id);
                        // A missing response is reported to order processing as error code 1 and
                        // then retried like other failures.
                        _paymentInstance.launchOrderProcessing(purchase, appload, package_id, order_id, retry_count, 1);
                        _paymentInstance.handlePaymentRetrySchedule(purchase, pid, appload, package_id, retry_count + 1);
                    }
                }
            }).start();
        }
    }

    /**
     * Builds the validation URL: pid forms the /purchase/<pid>/finish path, and installOS stays
     * "gplay" when APP_CONFIG is null or lacks the key.
     */
    private String buildUrl(Purchase purchase, String pid, String orderId, final String gullakSecret)
    {
        Log.d(TAG, "In buildUrl");
        String dataString = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        String currencyCode = gold._staticInstance.mHelper.getPriceCurrencyCode(purchase.getSku());

        String request = BelratoConfigs.BINGO_PAYMENT_SERVER_ADDRESS + "/purchase/" + pid + "/finish";
        String installOS = "gplay";

        try
        {
            if (BelratoConfigs.APP_CONFIG != null)
            {
                installOS = BelratoConfigs.APP_CONFIG.getString("installOS");
            }
        } catch (JSONException e) {
        }

        try {
            QueryString qs = new QueryString();
            qs.add("pid", pid);
            qs.add("dataString", dataString);
            qs.add("signature", signature);
            qs.add("device_type", "1");
            qs.add("payment_method", "1");
            qs.add("sn_access_token", gold.getFbAccessToken());
            qs.add("order_id", orderId);
            qs.add("nv", "2");
            qs.add("installOS", installOS);
            qs.add("ga_id", gold.getGAID());
            qs.add("unique_id", AppUtils.getUniqueDeviceId());
            String hash = gold.getHash(pid, dataString, signature);
            qs.add("h", hash);
            qs.add("currency", currencyCode);
            qs.add("token", purchase.getToken());
            qs.add("payload", purchase.getDeveloperPayload());
            // gullakSecret must be non-null; an empty string leaves the parameter out, which is
            // what schedulePaymentRetry passes.
            if(gullakSecret.length() > 0)
            {
                qs.add("gullakSecret", gullakSecret);
            }

            request += "?" + qs.getQuery();
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "In encode Unsupported Exception : " + e.getMessage());
            e.printStackTrace();
            StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "startPurchaseFlow", "success", "unsupported_encoding_ex", e.getMessage(), "");
            // If encoding fails, the fallback URL carries only pid, with no purchase data or
            // signature.
            request = BelratoConfigs.BINGO_PAYMENT_SERVER_ADDRESS + "/purchase/" + pid + "/finish" + "?" + "pid=" + pid;
        }
        return request;
    }

    public void schedulePaymentRetry(final Purchase purchase, final String pid, final boolean appload) {
        // The delay follows the session retry counter: 0 gives an immediate call, 1 waits 30 s, 2
        // waits 60 s, and 3 or more waits 180 s.
        int tempPaymentRetryDelay = 180000; // Last delay is 3 minutes
        if (payment_retry_count == 0) {
            tempPaymentRetryDelay = 0;
        }
        else if (payment_retry_count == 1) {
            tempPaymentRetryDelay = 30000;
        }
        else if (payment_retry_count == 2) {
            tempPaymentRetryDelay = 60000;
        }
        if (payment_retry_count == 0) { // Do not delay on 0 retry
            Log.d(TAG, "In schedulePaymentRetry - calling w/o delay");
            // With no earlier retries the purchase is re-validated at once from the current
            // thread, which starts another worker thread, and without the original gullakSecret.
            _paymentInstance.validatePayment(purchase, pid, appload, "");
        }
        else
        {
            Log.d(TAG, "In schedulePaymentRetry - calling with delay");
            final int finalPaymentRetryDelay = tempPaymentRetryDelay;
            gold._staticInstance.runOnUiThread(new Runnable() {
                public void run() {
                    // The Handler is created inside runOnUiThread so it posts to the main thread;
                    // after the delay, reprocessing goes through gold's pending-purchase handling
                    // rather than this specific purchase.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            gold.processAnyPendingPurchase();
                        }
                    }, finalPaymentRetryDelay);
                }
            });
        }
    }

    /**
     * Queues the purchase in gold.pendingPurchase, creating the list on first use and relying on
     * contains to avoid duplicates. It then stores the new per-package count and schedules the
     * retry.
     */
    public void handlePaymentRetrySchedule( Purchase purchase, String pid, boolean appload, String packageId, int retry_count)
    {
        Log.d(TAG, "In handlePaymentRetrySchedule");
        if (gold.pendingPurchase == null)
            gold.pendingPurchase = new ArrayList<Purchase>();

        if (!gold.pendingPurchase.contains(purchase))
            gold.pendingPurchase.add(purchase);
        Cocos2dxHelper.setIntegerForKey("mf:t:retry_purchase_package_" + packageId, retry_count);
        schedulePaymentRetry( purchase , pid, appload);
        // The counter is raised only after scheduling, so the first failure in a session retries
        // immediately and the second waits 30 s.
        payment_retry_count++;
    }

    /**
     * Ends the purchase flow on the UI thread with an empty middle argument, used for fraud
     * responses and exhausted retries.
     */
    private void consumePaymentFailure(final String package_id, final String order_id)
    {
        Log.d(TAG, "In consumePaymentFailure");
        gold._staticInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gold.finishPurchaseFlow(package_id, "", order_id);
            }
        });
    }

    private void launchOrderProcessing(Purchase purchase, boolean appload, String package_id, String order_id, int retry_count, int error_code)
    {
        Log.d(TAG, "In launchOrderProcessing");

        // Native order processing is triggered only while no retry has been scheduled in this
        // session; later failures only send the stat below.
        if (payment_retry_count == 0) {
            Log.d(TAG, "In launchOrderProcessing calling native order processing");
            gold._staticInstance.callNativeOrderProcessing(appload, package_id, "CODE:"+error_code);
        }

        StatsController.sharedController().sendCounterStats(gold._staticInstance.getApplicationContext(), "purchase", 1, "order_processing", order_id , package_id, "gplay", Integer.toString(retry_count));
    }

}
