/*
 * Builds a single-layout invite notification whose image comes from the parser bitmap and whose
 * message is the parser title. buildFinalNotification refreshes the parser reference before
 * intialiseContentView reads its bitmap, then binds the ignore, join and image clicks and sets the
 * sound as the generic template does.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;

public class InviteNotifTemplate extends NotifTemplate {
		
	private static String clazz= "InviteNotifTemplate";

	public InviteNotifTemplate(Context context) {
		super(context);
	}


public Notification buildFinalNotification(){
	// getInstance is read again here; the title and text fields captured in the base constructor
	// are not refreshed.
	notificationDataParser=NotificationDataParser.getInstance();
	intialiseContentView();
	
	// Only the collapsed view is attached; this template builds no expanded layout.
	this.notification.contentView = this.contentView;

	this.contentView.setOnClickPendingIntent(R.id.ignoreButton, notificationDataParser.getPendingSwitchIntent());
	this.contentView.setOnClickPendingIntent(R.id.joinButton, notificationDataParser.getPendinIntent());
	this.contentView.setOnClickPendingIntent(R.id.imageView1, notificationDataParser.getPendinIntent());
	
	// The title, not the text, fills the message view.
	this.contentView.setTextViewText(R.id.textView1,Html.fromHtml(notificationDataParser.getTitle()));
	if(NotificationDataParser.smallButtonKeyExists)
	this.contentView.setTextViewText(R.id.joinButton, notificationDataParser.getSmallButtonValue());
	
	notification.flags |= Notification.FLAG_AUTO_CANCEL; 
	notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
	notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + (notificationDataParser.IsPokerWinNotification() ? R.raw.poker_notif_sound : R.raw.drums));
	
	return this.notification;

}

public void intialiseContentView() {
	Log.e("invitetemplate======>", "contentView==");
	this.contentView=new RemoteViews(this.context.getPackageName(),R.layout.invitenotif);
	this.contentView.setImageViewBitmap(R.id.imageView1, notificationDataParser.getBitmap());
}


	
}
