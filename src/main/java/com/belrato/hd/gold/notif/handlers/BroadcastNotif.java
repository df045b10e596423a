/*
 * Handler that NotifFactory returns for PUSH_NOTIF_GAMEPLAY_WIN; buildFinalNotification logs, then
 * hands the build to a new BroadcastNotifTemplate made from the stored Context.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.BroadcastNotifTemplate;

public class BroadcastNotif implements NotifInterface{
	private Context context;
	private static String clazz ="BroadcastNotif";
	RemoteViews contentViewExpanded, contentView;
	public BroadcastNotif(Context context) {
		this.context = context;
	}

	@Override
	public Notification buildFinalNotification() {
		Logger.logD(clazz, String.format("buildFinalNotification")) ;
		
		// A new template is made on each call, so no built views carry over from one notification
		// to the next.
		return (new BroadcastNotifTemplate(context)).buildFinalNotification();
	}

}
