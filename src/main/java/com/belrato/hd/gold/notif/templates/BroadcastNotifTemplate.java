/*
 * Builds a custom push notification from the shared parser data, with a collapsed broadcast layout
 * and an expanded win layout, and can draw three playing cards onto both. buildFinalNotification
 * first calls intialiseContentView, which creates both RemoteViews and, when params[7] holds a
 * card list, passes it to setNotificationCardView. That method splits the list and hands each code
 * to setCardOnNotification, which turns it into rank text, suit images and colours, or hides the
 * card through hideDefaultCardView. Only after the views exist are click intents and text bound
 * and the views attached to the inherited notification.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;
import com.belrato.hd.gold.Utils;
import com.belrato.hd.gold.gold;

public class BroadcastNotifTemplate extends NotifTemplate {
		
	private static String clazz= "BroadcastNotifTemplate";

	public BroadcastNotifTemplate(Context context) {
		super(context);
	}


public Notification buildFinalNotification(){
	
	intialiseContentView();
	
	
	
	notification.contentView = contentView;
	
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		   // The expanded view is attached only on Jelly Bean and later; on older releases it is
		   // still filled in below but never shown.
		   notification.bigContentView = contentViewExpanded; 
		}
	
	// handle buttons
	if(notificationDataParser.getType()==gold.PUSH_NOTIF_GAMEPLAY_WIN){
		// For the win type, the expanded layout's second join button opens the main intent and, if
		// the parser saw a large-button key, shows that label.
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
	
		
		// The ignore button differs per view: in the collapsed view it fires the leave intent, in
		// the expanded view the switch intent.
		contentView.setOnClickPendingIntent(R.id.ignoreButton, notificationDataParser.getPendingLeaveIntent());
		contentViewExpanded.setOnClickPendingIntent(R.id.ignoreButton, notificationDataParser.getPendingSwitchIntent());
		contentView.setOnClickPendingIntent(R.id.joinButton, notificationDataParser.getPendinIntent());
		contentView.setOnClickPendingIntent(R.id.imageView1, notificationDataParser.getPendinIntent());
		
		contentView.setTextViewText(R.id.textView1,Html.fromHtml(notificationDataParser.getText()));
		if(NotificationDataParser.smallButtonKeyExists){
			contentView.setTextViewText(R.id.joinButton, notificationDataParser.getSmallButtonValue());
		}
		
		// This runs for every type, so the expanded JoinButton always opens the main intent;
		// because RemoteViews replays its actions in the order recorded, the large-button label
		// set below replaces any small-button label set above for the join-table type.
		contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton, notificationDataParser.getPendinIntent());
		contentViewExpanded.setTextViewText(R.id.TextView1,Html.fromHtml(notificationDataParser.getText()));
		if(NotificationDataParser.largeButtonKeyExists){
			contentViewExpanded.setTextViewText(R.id.JoinButton, notificationDataParser.getLargeButtonValue());
		}
		
		
		// Auto-cancel removes the notification when tapped; OR-ing keeps any flags and defaults
		// the builder already set.
		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
	return notification;
}

public void intialiseContentView() {
	Log.e("broadcastnoif====>", "initcontentView");
	contentView=new RemoteViews(context.getPackageName(),R.layout.broadcastnotif);
	contentViewExpanded=new RemoteViews(context.getPackageName(),R.layout.winnotifexpanded);
	// Cards are drawn only when the eighth param is present and non-empty, for example "0,9,12".
	if(params[7]!=null && !params[7].equals(""))
	setNotificationCardView(this.contentView,this.contentViewExpanded,params[7]);
}

//CARDS-[N1],[N2],[N3]
public void setNotificationCardView(RemoteViews rmV,RemoteViews rmVExpanded,String param){
	
	
	// Resetting the backs first means only a -2 code, through hideDefaultCardView, can make a back
	// visible again.
	rmV.setViewVisibility(R.id.cardback1, View.INVISIBLE);
	rmV.setViewVisibility(R.id.cardback2, View.INVISIBLE);
	rmV.setViewVisibility(R.id.cardback3, View.INVISIBLE);
	
	rmVExpanded.setViewVisibility(R.id.cardback1, View.INVISIBLE);
	rmVExpanded.setViewVisibility(R.id.cardback2, View.INVISIBLE);
	rmVExpanded.setViewVisibility(R.id.cardback3, View.INVISIBLE);
	
	// The param is expected as three comma-separated card codes. With fewer than three parts, or
	// if any part fails to parse, all card backs stay invisible and no card is drawn.
	if(param.split(",").length >= 3 && Utils.isParsable(param.split(",")[0]) && Utils.isParsable(param.split(",")[1]) && Utils.isParsable(param.split(",")[2])){
		
		// Only parts 0 to 2 are read, so a fourth or later code is ignored; the collapsed view
		// gets real small-suit ids.
		setCardOnNotification(rmV, Integer.parseInt(param.split(",")[0]), R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1, R.id.imageView2,R.id.cardback1,R.id.suit1small);
		setCardOnNotification(rmV, Integer.parseInt(param.split(",")[1]), R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2, R.id.imageView3,R.id.cardback2,R.id.suit2small);
		setCardOnNotification(rmV, Integer.parseInt(param.split(",")[2]), R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3, R.id.imageView4,R.id.cardback3,R.id.suit3small);
	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		// The expanded layout has its own upper-case ids but shares the imageView and cardback
		// ids, and passes -1 as the small-suit id so those steps are skipped.
		setCardOnNotification(rmVExpanded, Integer.parseInt(param.split(",")[0]), R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1, R.id.imageView2,R.id.cardback1,-1);
		setCardOnNotification(rmVExpanded, Integer.parseInt(param.split(",")[1]), R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2, R.id.imageView3,R.id.cardback2,-1);
		setCardOnNotification(rmVExpanded, Integer.parseInt(param.split(",")[2]), R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3, R.id.imageView4,R.id.cardback3,-1);
		}
	}
	
	 
}


/**
 * Codes 0 and up map to rank (code+1)%13, with 0 meaning 13, and suit code/13: code 0 is A of suit
 * 0, 9 is 10 of suit 0, 12 is K of suit 0, 25 is K of suit 1. Negative codes become the value
 * itself with suit -1, so -1 draws the joker back and -2 hides the card.
 */
public void setCardOnNotification(RemoteViews rmV,int cardCode, int cardText, int cardten, int cardSuit,int cardSuitMini,int cardVisible,int cardBack,int cardSuitsmall){
	//****** if value >=0 then card is valid **********************
	int value = -1;
	int suit = -1;
	
	if (cardCode >= 0) {	
		 value = (cardCode + 1) % 13;
		 value = (value == 0) ? 13 : value;
		 suit = cardCode / 13;
	}else{
		value = cardCode;
	}
			
	if(value<=10 && value>=0){
		
			if(value > 1){
				
				if(value == 10)
				{
					// Ten is split across two views, "1" in the rank view and "0" in cardten,
					// which is shown only for this rank.
					rmV.setTextViewText(cardText,"1");
					rmV.setTextViewText(cardten,"0");
					rmV.setViewVisibility(cardten, View.VISIBLE);
				}else{
					rmV.setViewVisibility(cardten, View.INVISIBLE);
					rmV.setTextViewText(cardText,value+"");
				}
			}else{
				rmV.setViewVisibility(cardten, View.INVISIBLE);
				rmV.setTextViewText(cardText,"A");
			}
			
	}else{//***********************joker and other card
		rmV.setViewVisibility(cardten, View.INVISIBLE);
		// Any other value outside 0..10 (for example -3, or cardCode >= 52 where the suit is
		// above 3) matches no case, so the text and images keep whatever the layout already had.
		switch(value){
			// Face cards put a jack, queen or king picture in the large suit view; the suit itself
			// appears only in the mini view further down.
			case 11:
				rmV.setTextViewText(cardText,"J");
				rmV.setImageViewResource(cardSuit, R.drawable.jack);
				break;
			case 12:
				rmV.setTextViewText(cardText,"Q");
				rmV.setImageViewResource(cardSuit, R.drawable.queen);
				break;
			case 13:
				rmV.setTextViewText(cardText,"K");
				rmV.setImageViewResource(cardSuit, R.drawable.king);
				break;
			// -1 blanks the rank and puts the joker back image into the card's image view.
			case -1:
				rmV.setTextViewText(cardText,"");
				rmV.setImageViewResource(cardVisible, R.drawable.card_back_joker_60);
				break;
			// The card code is passed as hideDefaultCardView's first parameter, where it is used as
			// a view id, and cardten itself is not passed.
			case -2://******hide card
				hideDefaultCardView(rmV,cardCode,cardText,cardSuit,cardSuitMini,cardVisible,cardBack,cardSuitsmall);
				break;
		}
	}
	
	//******************************* setting suit image according to the type of the suit?
	if(value<=10){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			rmV.setViewPadding(cardSuit, 15, 15, 15, 15);
			rmV.setViewVisibility(cardSuit, View.VISIBLE);
			
			if(cardSuitsmall>0){
				rmV.setViewVisibility(cardSuitsmall, View.INVISIBLE);
			}
		}
		else{
			// Before Jelly Bean the small suit view replaces the large one; only the collapsed
			// calls reach here, and they pass real ids, since the expanded calls run only on Jelly
			// Bean and later.
			rmV.setViewVisibility(cardSuitsmall, View.VISIBLE);
			rmV.setViewVisibility(cardSuit, View.INVISIBLE);
		}
		switch(suit){
			case 0:
				rmV.setTextColor(cardText, Color.BLACK);
				rmV.setTextColor(cardten, Color.BLACK);
				rmV.setImageViewResource(cardSuit, R.drawable.spades);
				rmV.setImageViewResource(cardSuitMini, R.drawable.spades);
				break;
			case 1:
				rmV.setTextColor(cardText, Color.parseColor("#A03C3C"));
				rmV.setTextColor(cardten, Color.parseColor("#A03C3C"));
				rmV.setImageViewResource(cardSuit, R.drawable.heart);
				rmV.setImageViewResource(cardSuitMini, R.drawable.heart);
				break;
			case 2:
				rmV.setTextColor(cardText, Color.BLACK);
				rmV.setTextColor(cardten, Color.BLACK);
				rmV.setImageViewResource(cardSuit, R.drawable.club);
				rmV.setImageViewResource(cardSuitMini, R.drawable.club);
				break;
			case 3://********diamond card
				rmV.setTextColor(cardText, Color.parseColor("#A03C3C"));
				rmV.setTextColor(cardten, Color.parseColor("#A03C3C"));
				rmV.setImageViewResource(cardSuit, R.drawable.diamond);
				rmV.setImageViewResource(cardSuitMini, R.drawable.diamond);
				break;
			case -1://*************joker
				rmV.setViewVisibility(cardSuitMini, View.INVISIBLE);
				rmV.setViewVisibility(cardSuit, View.INVISIBLE);
				break;
			// A suit above 3 (cardCode >= 52) falls back to black spades.
			default:
				rmV.setTextColor(cardText, Color.BLACK);
				rmV.setTextColor(cardten, Color.BLACK);
				rmV.setImageViewResource(cardSuit, R.drawable.spades);
				rmV.setImageViewResource(cardSuitMini, R.drawable.spades);
				break;	
		}
	}else{//*********//face card or joker
		// Face cards keep their picture in the large suit view, so only the mini view and rank
		// colour show the suit; cardten was already hidden above.
		if(cardSuitsmall>0){ rmV.setViewVisibility(cardSuitsmall, View.INVISIBLE);};
		switch(suit){
		case 0:
			rmV.setTextColor(cardText, Color.BLACK);
			rmV.setImageViewResource(cardSuitMini, R.drawable.spades);
			break;
		case 1:
			rmV.setTextColor(cardText, Color.parseColor("#A03C3C"));
			rmV.setImageViewResource(cardSuitMini, R.drawable.heart);
			break;
		case 2:
			rmV.setTextColor(cardText, Color.BLACK);
			rmV.setImageViewResource(cardSuitMini, R.drawable.club);
			break;
		case 3://********diamond card
			rmV.setTextColor(cardText, Color.parseColor("#A03C3C"));
			rmV.setImageViewResource(cardSuitMini, R.drawable.diamond);
			break;
		default:
			rmV.setTextColor(cardText, Color.BLACK);
			rmV.setImageViewResource(cardSuitMini, R.drawable.spades);
			break;
		}
		}
	
}
	/**
	 * Hides each listed view and shows only the card back, leaving the card face-down; the
	 * small-suit id is skipped when -1 is passed, as the expanded calls do.
	 */
	public void hideDefaultCardView(RemoteViews rmV, int cardCode, int cardText, int cardSuit,int cardSuitMini,int cardVisible, int cardBack, int cardSuitsmall){
		
	rmV.setViewVisibility(cardCode, View.INVISIBLE);
	rmV.setViewVisibility(cardText, View.INVISIBLE);
	rmV.setViewVisibility(cardSuit, View.INVISIBLE);
	rmV.setViewVisibility(cardSuitMini, View.INVISIBLE);
	rmV.setViewVisibility(cardVisible, View.INVISIBLE);
	rmV.setViewVisibility(cardBack, View.VISIBLE);
	if(cardSuitsmall>0){
		rmV.setViewVisibility(cardSuitsmall, View.INVISIBLE);
	}
	
}


	
}
