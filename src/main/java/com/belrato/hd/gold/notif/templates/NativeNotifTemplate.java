package com.belrato.hd.gold.notif.templates;

import android.content.Context;

/**
 * Fallback template: the plain notification NotifTemplate builds from title, text and icon.
 */
public class NativeNotifTemplate extends NotifTemplate {

	/**
	 * Adds nothing to NotifTemplate; the context goes straight to its constructor.
	 */
	public NativeNotifTemplate(Context context) {
		super(context);
	}
}
