/*
 * Fallback handler that NotifFactory returns when no type rule matches; it logs at error level and
 * hands the build to a new NativeNotifTemplate.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.belrato.hd.gold.notif.templates.NativeNotifTemplate;

public class NativeNotif implements NotifInterface {

	private Context context;

	public NativeNotif(Context context) {
		this.context = context;
	}

	@Override
	public Notification buildFinalNotification() {
		Log.e("NativeNotif type===>", "==>");
		return (new NativeNotifTemplate(context)).buildFinalNotification();

	}

}
