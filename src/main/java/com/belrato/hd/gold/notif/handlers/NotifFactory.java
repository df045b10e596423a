/*
 * Maps the current push payload to a handler. It reads the type code and flags from the
 * NotificationDataParser singleton and tests them in a fixed order, returning the first handler
 * that matches. The parser must already hold the incoming message before getNotificationType is
 * called. The private helpers sort type codes into ranges and detect invite payloads from the
 * first param3 entry.
 */
package com.belrato.hd.gold.notif.handlers;

import android.content.Context;

import com.belrato.hd.gold.InviteNotification;
import com.belrato.hd.gold.Logger;
import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.gold;

public class NotifFactory {
	private static String clazz = "NotifFactory";
	/**
	 * Branches run top to bottom and the first match wins. Exact type codes are checked first,
	 * then the invite marker in param3, then the AB and poker win flags, then the simple-type
	 * ranges. Only after those does a plain PUSH_NOTIF_WIN fall through to WinNotif, and anything
	 * else becomes NativeNotif.
	 */
	public static NotifInterface getNotificationType(Context context) {
		NotificationDataParser notificationDataParser 
				= NotificationDataParser.getInstance();
		int notifType = notificationDataParser.getType();
		
		Logger.logI(clazz, String.format("notifType = %s", notifType));
 		if(notifType == gold.PUSH_NOTIF_GAMEPLAYSELF_TURN) {
			return new SelfTurnNotif(context);
		} else if(notifType == gold.PUSH_NOTIF_GAMEPLAYSELF_WIN) {
			return new YouWinNotif(context);
		} else if(notifType == gold.PUSH_NOTIF_INVITE) {
			return new InviteNotification(context);
		} else if(notifType == gold.PUSH_NOTIF_GAMEPLAY_WIN){
			return new BroadcastNotif(context);
		} else if(notifType == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE){
			return new WinNotif(context);
		} else if(isInviteNotif(notificationDataParser.getParam3List())) {
			return new InviteNotification(context);
		} 
		//Generate Ab Win Notif Using AB-WinTemplate
		else if((notificationDataParser.IsABWinNotification() && 
				notifType == gold.PUSH_NOTIF_WIN)) {
			return new AbWinNotif(context);
		}//Generate Poker Win Notif Using PokerWinTemplate 
		else if(notificationDataParser.IsPokerWinNotification()
				&& notifType == gold.PUSH_NOTIF_WIN) {
			return new PokerWinNotif(context);
		}
		// Generate Simple Notification(Via Template According To its types)
		else if(isSimpleNotif(notifType)) {
			return new SimpleNotif(context);
		} else if(notifType == gold.PUSH_NOTIF_WIN) {
			return new WinNotif(context);
		}//No match found use default case 
		else {
			Logger.logI(clazz, 
					String.format("no match found for type (%s) : using NativeNotif", 
			notifType));
			return new NativeNotif(context);
		}
		
		
	}
	/**
	 * Only element 0 is checked, and the match ignores case, so "Invite" also counts. An empty
	 * array gives false. A null array or a null first entry throws NullPointerException.
	 */
	private static boolean isInviteNotif(String[] param3List) {
		boolean returnVal = false;
		if(param3List.length > 0 && param3List[0].equalsIgnoreCase("invite"))
			returnVal =  true;
		Logger.logD(clazz, String.format("isInviteNotif : %s", returnVal));
		return returnVal;
	}
	private static boolean isBroadcastNotif(int notifType) {
		
		// Treats the type constants as one numeric range that includes both ends, from
		// PUSH_NOTIF_GAMEPLAY_TURN up to PUSH_NOTIF_GAMEPLAYSELF_PACK.
		boolean returnVal = notifType >= gold.PUSH_NOTIF_GAMEPLAY_TURN
				&& notifType <= gold.PUSH_NOTIF_GAMEPLAYSELF_PACK;
		Logger.logD(clazz, String.format("isBroadcastNotif : %s", returnVal));
		return returnVal;
	}
	private static boolean isSimpleNotif(int notifType) {
		// Because && binds tighter than ||, this reads as (in the broadcast range and outside
		// GAMEPLAYSELF_TURN..GAMEPLAYSELF_WIN) or INVITE or GLOBAL or JOIN_SPECIFIC_TABLE_TYPE.
		boolean returnVal = (isBroadcastNotif(notifType) && 
				!(notifType>= gold.PUSH_NOTIF_GAMEPLAYSELF_TURN && 
				  notifType<=gold.PUSH_NOTIF_GAMEPLAYSELF_WIN)||
				  notifType == gold.PUSH_NOTIF_INVITE || 
				  notifType == gold.PUSH_NOTIF_GLOBAL ||
				  notifType == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE
				);
		Logger.logD(clazz, String.format("isSimpleNotif : %s", returnVal));
		return returnVal;
	}
	
}
