/*
 * Builds a notification with custom collapsed and expanded RemoteViews. Both take their title,
 * button labels, click intents and image from the NotificationDataParser singleton.
 * intialiseContentView must run first, since the later steps write into the views it creates.
 * Button wiring depends on the type code. Auto-cancel, lights, vibration and a bundled sound are
 * then set on the inherited notification.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.ContentResolver;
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

public class AbNotifTemplate extends NotifTemplate {
	
	private static String clazz = "AbNotifTemplate";
	public AbNotifTemplate(Context context) {
		super(context);
	}

	public Notification buildFinalNotification() {
		// Both RemoteViews must exist before they are attached or written to, or the calls below
		// would hit null views.
		intialiseContentView();
		notification.contentView = contentView;
		// bigContentView is only set on API 16 and up, yet the expanded views are still wired
		// below on every version.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.bigContentView = contentViewExpanded;	
		}
		// Only these two types get extra wiring on the expanded view; any other type skips this
		// block.
		if(notificationDataParser.getType() == gold.PUSH_NOTIF_GAMEPLAY_WIN){
			contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton2,
					notificationDataParser.getPendinIntent());
			if(notificationDataParser.largeButtonKeyExists) {
				contentViewExpanded.setTextViewText(R.id.JoinButton2, notificationDataParser.getLargeButtonValue());
			}
		} else if(notificationDataParser.getType() == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE) {
			contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,
					notificationDataParser.getPendinIntent());
			if(notificationDataParser.smallButtonKeyExists) {
				contentViewExpanded.setTextViewText(R.id.JoinButton, notificationDataParser.getSmallButtonValue());
			}
		}
		// The ignore buttons in both layouts fire the switch intent, while the join controls fire
		// the main pending intent.
		contentView.setOnClickPendingIntent(R.id.ignoreButton,
			notificationDataParser.getPendingSwitchIntent());
		if(contentViewExpanded!=null){
			contentViewExpanded.setOnClickPendingIntent(
					R.id.IgnoreButton, notificationDataParser.getPendingSwitchIntent());
		}
		contentView.setOnClickPendingIntent(R.id.joinButton, notificationDataParser.getPendinIntent());
		contentView.setOnClickPendingIntent(R.id.imageView1, notificationDataParser.getPendinIntent());
		// The title is parsed as HTML, so markup in the payload shows as styled text.
		contentView.setTextViewText(R.id.textView1, Html.fromHtml(notificationDataParser.getTitle()));
		if(notificationDataParser.smallButtonKeyExists) {
			contentView.setTextViewText(R.id.joinButton,  notificationDataParser.getSmallButtonValue());
		}
		// This runs after the type-specific block. For JOIN_SPECIFIC_TABLE_TYPE with both label
		// keys present, the large-button label set here replaces the small-button label set on
		// JoinButton earlier.
		contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton, notificationDataParser.getPendinIntent());
		contentViewExpanded.setTextViewText(R.id.TextView1, Html.fromHtml(notificationDataParser.getTitle()));
		if(notificationDataParser.largeButtonKeyExists) {
			contentViewExpanded.setTextViewText(R.id.JoinButton, notificationDataParser.getLargeButtonValue());
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
		notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + (notificationDataParser.IsPokerWinNotification()?R.raw.poker_notif_sound:R.raw.drums));
		
		return notification;
	}

	/**
	 * Makes fresh collapsed and expanded views from the package's layouts. When the parser has no
	 * bitmap it returns early: no images are set and JoinButton2 stays visible.
	 */
	private void intialiseContentView() {
		Log.e("abwinTemplate=====>", "intialiseContentView");
		contentView = new RemoteViews(context.getPackageName(),R.layout.abwinnotifshort);
		contentViewExpanded = new RemoteViews(context.getPackageName(),R.layout.abwinnotifexpanded);
		
		if(notificationDataParser.getBitmap() == null)
			return;
		// The same source bitmap is cropped through getCroppedBitmap with 160 for both the
		// collapsed and the expanded image.
		contentView.setImageViewBitmap(R.id.imageView1, 
				notificationDataParser.getCroppedBitmap(notificationDataParser.getBitmap(),
						160));
		contentViewExpanded.setImageViewBitmap(R.id.ImageView8,
				notificationDataParser.getCroppedBitmap(notificationDataParser.getBitmap(),
						160));
		// This runs before buildFinalNotification wires JoinButton2. So when a bitmap is present,
		// that button stays invisible even after it gets a click intent and label for
		// PUSH_NOTIF_GAMEPLAY_WIN.
		contentViewExpanded.setViewVisibility(R.id.JoinButton2, View.INVISIBLE);
		
	}

}
