/*
 * Handler that NotifFactory returns when the poker-win flag is set and the type is PUSH_NOTIF_WIN,
 * with no AB flag present. It logs, then hands the build to a new PokerWinNotifTemplate.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.PokerWinNotifTemplate;

public class PokerWinNotif implements NotifInterface{
	
	private Context context;
	private static String clazz = "PokerWinNotif";
	public PokerWinNotif(Context context) {
		this.context = context;
		
	}

	@Override
	public Notification buildFinalNotification() {
		Logger.logD(clazz, String.format("buildFinalNotification")) ;
		
		return (new PokerWinNotifTemplate(context)).buildFinalNotification();
	}

}
