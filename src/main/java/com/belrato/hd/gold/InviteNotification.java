/*
 * Meets the NotifInterface contract by building each final notification from a new
 * InviteNotifTemplate created with the stored context.
 */
package com.belrato.hd.gold;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.belrato.hd.gold.notif.handlers.NotifInterface;
import com.belrato.hd.gold.notif.templates.InviteNotifTemplate;

public class InviteNotification implements NotifInterface {

    RemoteViews contentView;
    private Context context;

    public InviteNotification(Context context) {
        this.context = context;
    }

    @Override
    public Notification buildFinalNotification() {
        return new InviteNotifTemplate(context).buildFinalNotification();
    }
}
