/*
 * Runs apart from the activity, so it loads the configs itself before it reads the server address.
 * The token comes from the activity's own preferences file and the pid from the game's Cocos2dx
 * preferences. Either one is sent empty when it has not been stored yet.
 */
package com.belrato.hd.gold;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Uploads the push token stored by FirebaseMessaging.onNewToken, with the user's pid, to
 * <state server>/device/token; WorkManager retries it until the server answers 200.
 */
public class BgUploadDeviceTokenWorker extends Worker {

    public BgUploadDeviceTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // This must come before the post, because the post's URL is built from the configured
        // server address.
        BelratoConfigs.initConfigs(context);
        String token = context.getSharedPreferences(gold.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString(FirebaseMessaging.PROPERTY_REG_ID, "");
        String pid = gold.getStringForKey(context, "mf:t:user_configuration_pid", "");
        QueryString qs = new QueryString();
        try {
            qs.add("pid", pid);
            qs.add("token", token);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is final: failure() ends the work, while retry() below has
            // WorkManager run it again.
            return Result.failure();
        }
        HttpResponse response = Utils.postRequest(BelratoConfigs.BINGO_STATE_SERVER_ADDRESS + "/device/token", qs.getQuery());
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            return Result.success();
        }
        // Any status other than 200 leads to another attempt after WorkManager's backoff.
        return Result.retry();
    }
}
