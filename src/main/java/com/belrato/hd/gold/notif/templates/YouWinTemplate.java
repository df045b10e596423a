/*
 * Builds a custom win notification in which the small and the expanded layout both show the
 * parser's text, a cropped bitmap and up to three cards from params[7]. buildFinalNotification
 * calls intialiseContentView to create both RemoteViews and draw the cards through
 * setNotificationCardView and setCardOnNotification. It then attaches the views and wires click
 * intents and button text. Card decoding and the Jelly Bean split follow the same rules as
 * WinNotifTemplate. Auto-cancel, vibration, lights and a sound chosen by IsPokerWinNotification
 * complete the notification.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;
import com.belrato.hd.gold.Utils;
import com.belrato.hd.gold.gold;

public class YouWinTemplate extends NotifTemplate {
	
	private static String clazz = "YouWinTemplate";
	/**
	 * The context is passed straight to NotifTemplate, which supplies notification, params, the
	 * parser and the view fields used below.
	 */
	public YouWinTemplate(Context _context) {
		super(_context);	
	}

    /**
     * The views are attached before the remaining setters run. The notification holds the same
     * RemoteViews objects, so their recorded actions still apply when it is shown.
     */
    @Override
    public Notification buildFinalNotification() {
        /*inflate layout.. */
        intialiseContentView();
        /*set small and large layouts*/
        notification.contentView=contentView;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView=contentViewExpanded;
        }
        /*set custom notification buttons..*/
        if (notificationDataParser.getType() == gold.PUSH_NOTIF_GAMEPLAY_WIN) {
            contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton2,notificationDataParser.getPendinIntent());
            if (NotificationDataParser.largeButtonKeyExists){
                contentViewExpanded.setTextViewText(R.id.JoinButton2,notificationDataParser.getLargeButtonValue());
            }
        }else if (notificationDataParser.getType() == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE){
            contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,notificationDataParser.getPendinIntent());
            if (NotificationDataParser.smallButtonKeyExists){
                contentViewExpanded.setTextViewText(R.id.JoinButton,notificationDataParser.getSmallButtonValue());
            }
        }
        // The small and expanded ignore ids differ only in case, and both get the switch intent.
        contentView.setOnClickPendingIntent(R.id.ignoreButton, notificationDataParser.getPendingSwitchIntent());
        if (contentViewExpanded!=null){
            contentViewExpanded.setOnClickPendingIntent(R.id.IgnoreButton,notificationDataParser.getPendingSwitchIntent());
        }
        contentView.setOnClickPendingIntent(R.id.joinButton, notificationDataParser.getPendinIntent());
        contentView.setOnClickPendingIntent(R.id.imageView1,  notificationDataParser.getPendinIntent());
        // The body is taken from getText rather than getTitle and parsed as HTML.
        contentView.setTextViewText(R.id.textView1, Html.fromHtml(notificationDataParser.getText()));
        if (NotificationDataParser.smallButtonKeyExists){
            contentView.setTextViewText(R.id.joinButton,notificationDataParser.getSmallButtonValue());
        }

        // The expanded JoinButton gets the main intent for every type. When the large flag is set,
        // its text replaces any small-button text set in the type block.
        contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,notificationDataParser.getPendinIntent());
        contentViewExpanded.setTextViewText(R.id.TextView1, Html.fromHtml(notificationDataParser.getText()));
        if (NotificationDataParser.largeButtonKeyExists){
            contentViewExpanded.setTextViewText(R.id.JoinButton,notificationDataParser.getLargeButtonValue());
        }

        // A tap clears the notification. Vibration and lights are added to any defaults already
        // present.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults|=Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // The raw resource id is appended to an android.resource URI for this package:
        // poker_notif_sound for poker wins, drums otherwise.
        notification.sound = Uri.parse("android.resource://"+ context.getPackageName() + "/" + (notificationDataParser.IsPokerWinNotification()?R.raw.poker_notif_sound:R.raw.drums));
        return notification;
    }

	/**
	 * params and params[7] must be non-null here, because params[7] is read directly. An empty
	 * string skips the cards.
	 */
	private void intialiseContentView() {
		Log.e("uwintemplate====>","initContentView");

        // New RemoteViews are built on each call, and they replace any earlier ones held in the
        // inherited fields.
        contentView = new RemoteViews(context.getPackageName(), R.layout.youwinnotif);
        contentViewExpanded = new RemoteViews(context.getPackageName(), R.layout.youwinnotifexpanded);
		if (!params[7].equals("")) {
			setNotificationCardView(contentView,contentViewExpanded, params[7]);
		}
		// Both layouts get the same cropped bitmap.
		contentView.setImageViewBitmap(R.id.imageView1, notificationDataParser.getCroppedBitmap(notificationDataParser.getBitmap(),160));
        contentViewExpanded.setImageViewBitmap(R.id.imageView1, notificationDataParser.getCroppedBitmap(notificationDataParser.getBitmap(),160));

    }

	private void setNotificationCardView(RemoteViews contentView,RemoteViews contentViewExpanded,String cards) {
		// Every card back starts hidden on both layouts, and only a -2 card shows its back again.
		contentView.setViewVisibility(R.id.cardback1, View.INVISIBLE);
		contentView.setViewVisibility(R.id.cardback2, View.INVISIBLE);
		contentView.setViewVisibility(R.id.cardback3, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback1, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback2, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback3, View.INVISIBLE);
		// Each of the three parts must be present and parse as an integer, or no card is drawn.
		if (cards.split(",").length >= 3 && Utils.isParsable(cards.split(",")[0])&&Utils.isParsable(cards.split(",")[1])&&Utils.isParsable(cards.split(",")[2])) {
			// For example, "13,22,-1" draws the ace of hearts, the ten of hearts and the joker on
			// the small layout.
			setCardOnNotification(contentView,  Integer.parseInt(cards.split(",")[0]),
					R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1, R.id.imageView2,R.id.cardback1,R.id.suit1small);
			setCardOnNotification(contentView,  Integer.parseInt(cards.split(",")[1]),
					R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2, R.id.imageView3,R.id.cardback2,R.id.suit2small);
			setCardOnNotification(contentView,  Integer.parseInt(cards.split(",")[2]),
					R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3, R.id.imageView4,R.id.cardback3,R.id.suit3small);
			// The expanded cards are drawn only on API 16 and later, matching when bigContentView
			// is set. The -1 tells setCardOnNotification there is no small suit view.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setCardOnNotification(contentViewExpanded,  Integer.parseInt(cards.split(",")[0]),
						R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1, R.id.imageView2,R.id.cardback1,-1);
				setCardOnNotification(contentViewExpanded,  Integer.parseInt(cards.split(",")[1]),
						R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2, R.id.imageView3,R.id.cardback2,-1);
				setCardOnNotification(contentViewExpanded,  Integer.parseInt(cards.split(",")[2]),
						R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3, R.id.imageView4,R.id.cardback3,-1);
			}
		}
	}

	/**
	 * Card values 0..51 map to rank (card + 1) % 13 (0 meaning king) and suit card / 13;
	 * negative values are special cards (-1 joker, -2 blind).
	 */
	private void setCardOnNotification(RemoteViews contentView,int card,int cardtop1,int tenId,int suit,int suitmini,int joker,int back,int suitviewsmall) {

		// Negative cards never set indexSuit, so it stays -1 and the suit step hides both suit
		// views.
		int indexTopLeft = -1;
		int indexSuit = -1;
		if (card >= 0) {// showing value card
			// For example, card 25 gives 0, which becomes 13 (king) with suit 1, and card 26 gives
			// 1 (ace) with suit 2.
			indexTopLeft = (card + 1) % 13;
			indexTopLeft = indexTopLeft == 0 ? 13 : indexTopLeft;
			indexSuit = (card) / 13;
		} else if (card < 0) {
			indexTopLeft = card;
		}
		// This covers ranks 1 to 10 only: 1 is drawn as "A", 10 as "1" plus "0", and the others as
		// their digit.
		if (indexTopLeft <= 10 && indexTopLeft >= 0) {
			if (indexTopLeft > 1) {
				if (indexTopLeft == 10) {

					contentView.setTextViewText(cardtop1, "1");
					contentView.setTextViewText(tenId, "0");
					contentView.setViewVisibility(tenId, View.VISIBLE);
				} else {
					contentView.setViewVisibility(tenId, View.INVISIBLE);
					contentView.setTextViewText(cardtop1, ""
							+ indexTopLeft);
				}
			} else {
				contentView.setViewVisibility(tenId, View.INVISIBLE);
				contentView.setTextViewText(cardtop1, "A");
			}
		} else {
			// Face ranks 11 to 13 and negative values arrive here, and a value below -2 matches no
			// case.
			contentView.setViewVisibility(tenId, View.INVISIBLE);
			switch (indexTopLeft) {
				case -2:// blind card
					hideDefaultCardView(contentView,card, cardtop1, suit, suitmini,joker, back,suitviewsmall);
					break;
				case -1:// show joker
					contentView.setTextViewText(cardtop1, "");
					// The joker picture goes into the view passed as joker, and the rank text is
					// cleared.
					contentView.setImageViewResource(joker, R.drawable.card_back_joker_60);
					break;
				case 11:// show jack
					contentView.setTextViewText(cardtop1, "J");
					// The picture for a face card is placed in the large suit view.
					contentView.setImageViewResource(suit, R.drawable.jack);
					break;
				case 12:// show queen
					contentView.setTextViewText(cardtop1, "Q");
					contentView.setImageViewResource(suit, R.drawable.queen);
					break;
				case 13:// show king
					contentView.setTextViewText(cardtop1, "K");
					contentView.setImageViewResource(suit,
							R.drawable.king);
					break;
			}
		}
		// Every value except the face ranks arrives here, and negative values included.
		if (indexTopLeft <= 10) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// On API 16 and later, the padded large suit view is shown and the small one is
				// hidden when a real id is given. Before that, only the small layout exists, so
				// suitviewsmall is a real id.
				contentView.setViewPadding(suit,15,15,15,15);
				contentView.setViewVisibility(suit, View.VISIBLE);
				if (suitviewsmall>0){
					contentView.setViewVisibility(suitviewsmall, View.INVISIBLE);
				}

			}else{
				contentView.setViewVisibility(suitviewsmall, View.VISIBLE);
				contentView.setViewVisibility(suit, View.INVISIBLE);
			}
			switch (indexSuit) {
			// This is reached only by negative cards: the joker and blind views stay, and both
			// suit views are hidden.
			case -1:
				contentView.setViewVisibility(suitmini, View.INVISIBLE);
				contentView.setViewVisibility(suit, View.INVISIBLE);
				break;

			case 0:
				contentView.setTextColor(cardtop1, Color.BLACK);
				contentView.setTextColor(tenId, Color.BLACK);
				contentView.setImageViewResource(suit,R.drawable.spades);
				contentView.setImageViewResource(suitmini, R.drawable.spades);
				break;
			case 1:
				// Hearts and diamonds get the red rank colour, while spades, clubs and
				// out-of-range suits get black.
				contentView.setTextColor(cardtop1, Color
						.parseColor("#A03C3C"));
				contentView.setTextColor(tenId, Color
						.parseColor("#A03C3C"));
				contentView.setImageViewResource(suit,R.drawable.heart);
				contentView.setImageViewResource(suitmini, R.drawable.heart);
				break;
			case 2:
				contentView.setTextColor(cardtop1, Color.BLACK);
				contentView.setTextColor(tenId, Color.BLACK);
				contentView.setImageViewResource(suit,R.drawable.club);
				contentView.setImageViewResource(suitmini, R.drawable.club);
				break;
			case 3:
				contentView.setTextColor(cardtop1, Color
						.parseColor("#A03C3C"));
				contentView.setTextColor(tenId, Color
						.parseColor("#A03C3C"));
				contentView.setImageViewResource(suit,R.drawable.diamond);
				contentView.setImageViewResource(suitmini, R.drawable.diamond);
				break;
			default:
				contentView.setTextColor(cardtop1, Color.BLACK);
				contentView.setTextColor(tenId, Color.BLACK);
				contentView.setImageViewResource(suit,R.drawable.spades);
				contentView.setImageViewResource(suitmini, R.drawable.spades);
				break;
			}
		} else {
			// Face cards keep their picture in the large suit view, and only the rank colour and
			// the mini suit follow the suit.
			if (suitviewsmall>0){
				contentView.setViewVisibility(suitviewsmall, View.INVISIBLE);
			}

			switch (indexSuit) {
			case 0:
				contentView.setTextColor(cardtop1, Color.BLACK);
				contentView.setImageViewResource(suitmini, R.drawable.spades);
				break;
			case 1:
				contentView.setTextColor(cardtop1, Color
						.parseColor("#A03C3C"));
				contentView.setImageViewResource(suitmini, R.drawable.heart);
				break;
			case 2:
				contentView.setTextColor(cardtop1, Color.BLACK);
				contentView.setImageViewResource(suitmini, R.drawable.club);
				break;
			case 3:
				contentView.setTextColor(cardtop1, Color
						.parseColor("#A03C3C"));
				contentView.setImageViewResource(suitmini, R.drawable.diamond);
				break;
			default:
				contentView.setTextColor(cardtop1, Color.BLACK);
				contentView.setImageViewResource(suitmini, R.drawable.spades);
				break;
			}
		}

	}

	/**
	 * This is called for value -2 and shows the card back in place of the rank, the suit, the mini
	 * suit and the joker views. The caller's suit step runs afterwards and hides the suit views
	 * again.
	 */
	private void hideDefaultCardView(RemoteViews contentView,int card1, int cardtop1,
			int suit, int suitmini,int joker,int back,int suitviewsmall) {
		contentView.setViewVisibility(card1, View.INVISIBLE);
		contentView.setViewVisibility(cardtop1, View.INVISIBLE);
		contentView.setViewVisibility(suit, View.INVISIBLE);
		contentView.setViewVisibility(suitmini, View.INVISIBLE);
		contentView.setViewVisibility(joker, View.INVISIBLE);
		contentView.setViewVisibility(back, View.VISIBLE);
		if (suitviewsmall>0){
			contentView.setViewVisibility(suitviewsmall, View.INVISIBLE);
		}

	}

}
