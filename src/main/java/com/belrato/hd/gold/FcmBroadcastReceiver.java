package com.belrato.hd.gold;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a push that NotificationScheduler queued with AlarmManager and hands it back to it.
 */
public class FcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Queued as job work so that onReceive returns at once. The intent's extras are passed on
        // unchanged.
        NotificationScheduler.enqueueWork(context, intent);
    }
}
