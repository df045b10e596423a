/*
 * Handler that NotifFactory returns for PUSH_NOTIF_GAMEPLAYSELF_WIN. It logs, then hands the build
 * to a new YouWinTemplate made from the stored Context.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.notif.templates.YouWinTemplate;

public class YouWinNotif implements NotifInterface{
	private Context context;
	private static String clazz ="YouWinNotif";
	public YouWinNotif(Context context) {
		this.context = context;
	}

	@Override
	public Notification buildFinalNotification() {
		Logger.logD(clazz, String.format("buildFinalNotification")) ;
		
		return (new YouWinTemplate(context)).buildFinalNotification();
	}

}
