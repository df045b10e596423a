/*
 * Handler that NotifFactory returns for PUSH_NOTIF_GAMEPLAYSELF_TURN. buildFinalNotification logs,
 * then hands the build to a new SelfTurnNotifTemplate made from the stored Context.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.SelfTurnNotifTemplate;

public class SelfTurnNotif implements NotifInterface {
	private Context context;
	private static String clazz = "SelfTurnNotif";
	public SelfTurnNotif(Context context) {
		this.context = context;
	}

	@Override
	public Notification buildFinalNotification() {
		Logger.logD(clazz, String.format("buildFinalNotification")) ;
		
		return (new SelfTurnNotifTemplate(context)).buildFinalNotification();
	}

}
