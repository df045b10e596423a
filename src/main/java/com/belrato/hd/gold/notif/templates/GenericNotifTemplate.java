/*
 * Builds a custom push notification from the shared parser data with the collapsed broadcast
 * layout and expanded win layout, but draws no cards and hides the collapsed join button.
 * buildFinalNotification calls intialiseContentView first, then binds intents and text, and
 * finally sets a custom sound chosen from the parser.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;
import com.belrato.hd.gold.gold;

public class GenericNotifTemplate extends NotifTemplate {
		
	private static String clazz= "GenericNotifTemplate";

	public GenericNotifTemplate(Context context) {
		super(context);
	}


public Notification buildFinalNotification(){
	intialiseContentView();
	
	
	notification.contentView = contentView;
	
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		   notification.bigContentView = contentViewExpanded; 
		}
	
	// handle buttons
	if(notificationDataParser.getType()==gold.PUSH_NOTIF_GAMEPLAY_WIN){
		contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton2, notificationDataParser.getPendinIntent());
		if(NotificationDataParser.largeButtonKeyExists){
			contentViewExpanded.setTextViewText(R.id.JoinButton2, notificationDataParser.getLargeButtonValue());
		}
		
		//contentView LEAVE should not have change.
		
	}else if(notificationDataParser.getType()==gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE){
		contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton, notificationDataParser.getPendinIntent());
		if(NotificationDataParser.smallButtonKeyExists){
			contentViewExpanded.setTextViewText(R.id.JoinButton, notificationDataParser.getSmallButtonValue());
		}
		
	}
	
		// Unlike the broadcast template, both ignore buttons fire the switch intent; the expanded
		// one uses the upper-case IgnoreButton id.
		contentView.setOnClickPendingIntent(R.id.ignoreButton, notificationDataParser.getPendingSwitchIntent());
		if(contentViewExpanded!=null){contentViewExpanded.setOnClickPendingIntent(R.id.IgnoreButton, notificationDataParser.getPendingSwitchIntent());}
		
		contentView.setOnClickPendingIntent(R.id.joinButton, notificationDataParser.getPendinIntent());
		contentView.setOnClickPendingIntent(R.id.imageView1, notificationDataParser.getPendinIntent());
		
		contentView.setTextViewText(R.id.textView1,Html.fromHtml(notificationDataParser.getText()));
		if(NotificationDataParser.smallButtonKeyExists){
			contentView.setTextViewText(R.id.joinButton, notificationDataParser.getSmallButtonValue());
		}
		
		if(contentViewExpanded!=null){
			contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton, notificationDataParser.getPendinIntent());
		}
		
		if(contentViewExpanded!=null)
		{
			contentViewExpanded.setTextViewText(R.id.TextView1,Html.fromHtml(notificationDataParser.getText()));
		}
		// As in the broadcast template, this label replaces the small-button label that the
		// join-table branch set on the same id.
		if(NotificationDataParser.largeButtonKeyExists){
			contentViewExpanded.setTextViewText(R.id.JoinButton, notificationDataParser.getLargeButtonValue());
		}
		
		
		// Auto-cancel and the vibrate and light defaults are added to whatever the builder already
		// set.
		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		// The sound is an android.resource URI naming a raw resource by id: the poker sound when
		// the parser reports a poker win, otherwise the drums sound.
		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + (notificationDataParser.IsPokerWinNotification() ? R.raw.poker_notif_sound : R.raw.drums));
	return notification;
}

public void intialiseContentView() {
	contentView=new RemoteViews(context.getPackageName(),R.layout.broadcastnotif);
	// The expanded view uses the win layout, which holds the upper-case ids set above
	// (JoinButton, TextView1, IgnoreButton).
	contentViewExpanded=new RemoteViews(context.getPackageName(),R.layout.winnotifexpanded);
	// The join button is hidden in the collapsed view only.
	contentView.setViewVisibility(R.id.joinButton, View.INVISIBLE);
	Log.e("GenericNotifTemplate====>", "setting INVISIBLE btns");
}

	
}
