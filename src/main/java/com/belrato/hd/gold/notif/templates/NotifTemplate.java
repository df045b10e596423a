/*
 * Base for the notification templates: it reads title, text, intent, icon bitmap and params from
 * the parser singleton at construction, builds a default notification, and keeps it for subclasses
 * to customise. buildFinalNotification returns that default; the two make methods instead restyle
 * the same builder as big-picture or big-text, and both return null unless isSafeToDisplayPN
 * accepts params[4].
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.belrato.hd.gold.FileUtil;
import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NotifTemplate {

	private static String clazz= "NotifTemplate";

	
	 /**
	  * Field initialisers run before the constructor body, so these values come from the parser's
	  * state at construction time.
	  */
	 protected NotificationDataParser notificationDataParser = NotificationDataParser.getInstance(); 
	 protected String text = notificationDataParser.getText();

	 protected String title = notificationDataParser.getTitle();
	 protected PendingIntent pendingIntent = notificationDataParser.getPendinIntent();	 
	 protected NotificationCompat.Builder builder;
	 protected Notification notification;
	 protected String params[];
	 
	 protected RemoteViews contentView;
	 protected RemoteViews contentViewExpanded;
	 
	 /**
	  * Set only at the end of the constructor; the builder uses the parameter directly.
	  */
	 protected Context context =null;


	
	public NotifTemplate(Context context) {
			
		 
		 builder = new NotificationCompat.Builder(context, "DefaultChannelID");
			
			Logger.logD(clazz, String.format("constructor : title(%s), text(%s)", title, text));
			builder.setContentTitle(title);
			builder.setContentText(text);
			
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.icon);
			builder.setLargeIcon(notificationDataParser.getBitmap());
			builder.setContentIntent(pendingIntent);
			// Subclasses mutate this built notification in place in their buildFinalNotification.
			notification = builder.build();
		 
			this.params=notificationDataParser.getParams();	
			
			this.context=context;
			
			
	}

	public Notification buildFinalNotification() {
		return notification;
	}

	public Notification makeBigPictureTypeNotification() {
		Logger.logD(clazz, "makeBigPictureTypeNotification start");
		
		if(!isSafeToDisplayPN(params[4])) {
			Logger.logD(clazz, "makeBigPictureTypeNotification : isSafeToDisplayPN = false");
			return null;
		}
		
		NotificationCompat.BigPictureStyle bpStyle = new NotificationCompat.BigPictureStyle()
				.setBigContentTitle(title)
				.setSummaryText(text);
		
		// params[1] is fetched as a URL on the calling thread and decoded into the big picture; an
		// IOException is logged and yields null.
		try (InputStream picture = (InputStream) new URL(this.params[1]).getContent()) {
			bpStyle.bigPicture(BitmapFactory.decodeStream(picture));
			return builder.setAutoCancel(true).setStyle(bpStyle).build();
		} catch (IOException e) {
			Logger.logE(clazz, "makeBigPictureTypeNotification : IOException", e);
		}
		return null;
	}

	public Notification makeBigTextTypeNotification() {
		Logger.logD(clazz, "makeBigTextTypeNotification start");
		
		if(!isSafeToDisplayPN(params[4])) {
			Logger.logD(clazz, "makeBigTextTypeNotification : isSafeToDisplayPN = false");
			return null;
		}
		
		NotificationCompat.BigTextStyle btStyle = new NotificationCompat.BigTextStyle();
		btStyle.bigText(text);
		return builder.setAutoCancel(true).setStyle(btStyle).build();
	}

	
	/**
	 * Accepts when pid is empty or when the prefix.bin file is absent or empty; otherwise pid is
	 * compared with the first comma-separated token, so content "42,x" accepts "42" and rejects
	 * "43".
	 */
	public boolean isSafeToDisplayPN(String pid)
	{
		if("".equals(pid))
		{
			Logger.logD(clazz, "isSafeToDisplayPN : empty pid");
			return true;
		}
		
		String filename = context.getFilesDir().getPath() + "/prefix.bin";
		if(!FileUtil.ifFileExist(filename))
		{
			Logger.logD(clazz, String.format("isSafeToDisplayPN : file not found (%s)", filename));
			return true;
		}
		
		String content = FileUtil.getFileContent(filename);
		if("".equals(content))
		{
			Logger.logD(clazz, "isSafeToDisplayPN : file empty");
			return true;
		}
		
		String[] tokens = content.split(",");
		String loggedInPid = tokens[0];
		Logger.logD(clazz, String.format("isSafeToDisplayPN : pid check : incoming(%s) loggedin(%s)", pid, loggedInPid));
		return pid.equals(loggedInPid);
	}
}
