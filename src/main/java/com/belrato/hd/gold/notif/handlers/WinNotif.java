/*
 * Handler that NotifFactory returns for PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE, and for a
 * PUSH_NOTIF_WIN that has neither the AB nor the poker flag. It hands the build to a new
 * WinNotifTemplate.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.WinNotifTemplate;

public class WinNotif implements NotifInterface{
	private Context context;
	private static String clazz = "WinNotif";
	public WinNotif(Context context) {
		this.context = context;
		
	}

	@Override
	public Notification buildFinalNotification() {
		Logger.logD(clazz, String.format("buildFinalNotification")) ;
		
		return (new WinNotifTemplate(context)).buildFinalNotification();
	}

}
