/*
 * Handler for the types that NotifFactory classes as simple. It picks a layout style from the
 * parser flags: big picture, then big text, otherwise the generic template.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.notif.templates.GenericNotifTemplate;
import com.belrato.hd.gold.notif.templates.NotifTemplate;

public class SimpleNotif implements NotifInterface{
	private Context context;
	private static String clazz = "SimpleNotif";
	public SimpleNotif(Context context) {
		this.context = context;
	}

	@Override
	public Notification buildFinalNotification() {
		Logger.logD(clazz, String.format("buildFinalNotification")) ;
		NotificationDataParser dataParser = 
				NotificationDataParser.getInstance();
		// This NotifTemplate is built on every call, even when the generic branch below ends up
		// making the notification with its own template.
		NotifTemplate template = new NotifTemplate(context);
		Notification notification = null;
		boolean isbigPiType = dataParser.IsBigPictureStyle();
		boolean isBigTextType = dataParser.IsBigTextStyle();
		// Big picture is tested first, so a payload that has both the big-picture and the big-text
		// flag is shown as big picture.
		if(isbigPiType) { 
			Log.e("isbigPiType===>", "==>");
			notification =template.makeBigPictureTypeNotification();
		} else if(isBigTextType) {
			Log.e("isBigTextType===>", "==>");
			notification = template.makeBigTextTypeNotification();
		} else { 
			Log.e("GenericNotifTemplate type===>", "==>");
			notification = (new GenericNotifTemplate(context)).buildFinalNotification();
		}
		return notification;
	}

}
