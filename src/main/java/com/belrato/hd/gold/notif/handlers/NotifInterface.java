/*
 * Common contract for the handlers that NotifFactory returns; callers get the finished
 * Notification only through buildFinalNotification.
 */
package com.belrato.hd.gold.notif.handlers;

import android.app.Notification;

public interface NotifInterface {

	public abstract Notification buildFinalNotification();
}
