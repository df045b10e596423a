/*
 * Handler that NotifFactory returns when the parsed data has the AB-win flag and the type is
 * PUSH_NOTIF_WIN; it logs, then hands the whole build to a new AbNotifTemplate made from the
 * stored Context.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.AbNotifTemplate;

public class AbWinNotif implements NotifInterface{
	private Context context;
	private static String clazz = "AbWinNotif";
	public AbWinNotif(Context context) {
		this.context = context;
		
	}

	@Override
	public Notification buildFinalNotification() {
		Logger.logD(clazz, String.format("buildFinalNotification")) ;
		
		return (new AbNotifTemplate(context)).buildFinalNotification();
	}

}
