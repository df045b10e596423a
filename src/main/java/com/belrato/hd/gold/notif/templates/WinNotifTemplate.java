/*
 * Builds a custom win notification from the inherited NotificationDataParser, params and
 * notification state. buildFinalNotification first calls intialiseContentView, which creates the
 * small and expanded RemoteViews, draws up to three cards from params[7] through setShow and
 * setCardData, and sets the bitmaps. It then wires click intents and button text onto both views
 * and attaches them to the notification. The expanded view and the expanded cards are both tied to
 * Jelly Bean or later. Vibration, lights, auto-cancel and a sound chosen by IsPokerWinNotification
 * complete the result.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;
import com.belrato.hd.gold.Utils;
import com.belrato.hd.gold.gold;

/**
 * Notification template that draws three cards from params[7] on a small and an expanded
 * RemoteViews layout and plays a sound chosen by IsPokerWinNotification.
 */
public class WinNotifTemplate extends NotifTemplate {

	private static String clazz = "WinNotifTemplate";

	/**
	 * The context is passed straight to NotifTemplate, which holds every field this class reads
	 * and writes.
	 */
	public WinNotifTemplate(Context _context) {
		super(_context);
	}

	/**
	 * intialiseContentView must run first because every later call writes into the contentView and
	 * contentViewExpanded it creates. Parser button text replaces layout text only when the
	 * matching static key flag is set.
	 */
	@Override
	public Notification buildFinalNotification() {
		/*inflate layout...*/
		intialiseContentView();
		/*set custom notification buttons..*/
		if (notificationDataParser.getType() == gold.PUSH_NOTIF_GAMEPLAY_WIN) {
			// A gameplay win wires the second expanded join button, and a join-specific-table push
			// wires the first one; any other type skips this block.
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
		/*set small and large layouts*/
		notification.contentView=contentView;
		// bigContentView exists only from API 16 on, so older devices get only the small layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		notification.bigContentView=contentViewExpanded;
		}
		// The small and expanded layouts spell the ignore id differently (ignoreButton,
		// IgnoreButton), so each needs its own call with the same switch intent.
		contentView.setOnClickPendingIntent(R.id.ignoreButton,notificationDataParser. getPendingSwitchIntent());
		contentViewExpanded.setOnClickPendingIntent(R.id.IgnoreButton, notificationDataParser.getPendingSwitchIntent());
		
		// A tap on either the join button or the image of the small layout fires the same main
		// intent.
		contentView.setOnClickPendingIntent(R.id.joinButton, notificationDataParser.getPendinIntent());
		contentView.setOnClickPendingIntent(R.id.imageView1,  notificationDataParser.getPendinIntent());
		// The title is parsed as HTML, so its tags become styling in the text view.
		contentView.setTextViewText(R.id.textView1, Html.fromHtml(notificationDataParser.getTitle()));
		if (NotificationDataParser.smallButtonKeyExists){
			contentView.setTextViewText(R.id.joinButton,notificationDataParser.getSmallButtonValue());
		}
		
		// This runs for every type, so the expanded JoinButton always gets the main intent. For a
		// join-specific-table push with both flags set, the large button text then replaces the
		// small text set above, because the later action wins.
		contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,notificationDataParser.getPendinIntent());
		contentViewExpanded.setTextViewText(R.id.TextView1, Html.fromHtml(notificationDataParser.getTitle()));
		if (NotificationDataParser.largeButtonKeyExists){
			contentViewExpanded.setTextViewText(R.id.JoinButton,notificationDataParser.getLargeButtonValue());
		}

		// Auto-cancel removes the notification once it is tapped. The defaults are OR-ed in, so
		// any defaults already set stay.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults|=Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		// The URI is built from the package name and the numeric raw resource id:
		// poker_notif_sound for poker wins, drums for everything else.
		notification.sound = Uri.parse("android.resource://"+ context.getPackageName() + "/" + (notificationDataParser.IsPokerWinNotification()?R.raw.poker_notif_sound:R.raw.drums));
		return notification;
	}

	/**
	 * Fresh RemoteViews are created on every call, so any actions set on earlier instances are
	 * dropped.
	 */
	public void intialiseContentView() {
		contentView = new RemoteViews(context.getPackageName(), R.layout.winnotif);
		contentViewExpanded = new RemoteViews(context.getPackageName(), R.layout.winnotifexpanded);
		
		// A null params array, or a null or empty params[7], skips setShow, so the card views and
		// card backs keep their layout state.
		if (params != null && params[7] != null && !params[7].equals("")) {
			setShow(contentView, contentViewExpanded, params[7]);
		}
		// The small layout gets the full bitmap. The expanded one gets a copy cropped by the
		// parser with the argument 160.
		contentView.setImageViewBitmap(R.id.imageView1, notificationDataParser.getBitmap());
		contentViewExpanded.setImageViewBitmap(R.id.ImageView8, notificationDataParser.getCroppedBitmap(notificationDataParser.getBitmap(),160));	
		// Of these four expanded views only JoinButton is shown. INVISIBLE keeps the space of the
		// hidden ones in the layout, unlike GONE.
		contentViewExpanded.setViewVisibility(R.id.JoinButton, View.VISIBLE);
		contentViewExpanded.setViewVisibility(R.id.JoinButton2, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.ImageView1, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.IgnoreButton, View.INVISIBLE);
	}

	/**
	 * Shows the three comma separated cards on the small and expanded layouts.
	 */
	public void setShow(RemoteViews contentView,RemoteViews contentViewExpanded,String cards) {
		// All card backs start hidden on both layouts. Only a card value of -2 shows its back
		// again, through setBlind.
		contentView.setViewVisibility(R.id.cardback1, View.INVISIBLE);
		contentView.setViewVisibility(R.id.cardback2, View.INVISIBLE);
		contentView.setViewVisibility(R.id.cardback3, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback1, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback2, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback3, View.INVISIBLE);
		// All three parts must be present and parsable; otherwise no card is drawn.
		if (cards.split(",").length >= 3 && Utils.isParsable(cards.split(",")[0])&&Utils.isParsable(cards.split(",")[1])&&Utils.isParsable(cards.split(",")[2])) {
			// Each value is split and parsed again here. For example, "0,9,12" draws the ace of
			// spades, the ten of spades and the king of spades.
			setCardData(contentView,  Integer.parseInt(cards.split(",")[0]),
					R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1, R.id.imageView2,R.id.cardback1,R.id.suit1small);
			setCardData(contentView,  Integer.parseInt(cards.split(",")[1]),
					R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2, R.id.imageView3,R.id.cardback2,R.id.suit2small);
			setCardData(contentView,  Integer.parseInt(cards.split(",")[2]),
					R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3, R.id.imageView4,R.id.cardback3,R.id.suit3small);
			// The expanded cards are drawn only when bigContentView is attached. They pass -1 as
			// the small suit view, and setCardData skips that view.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setCardData(contentViewExpanded,  Integer.parseInt(cards.split(",")[0]),
						R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1, R.id.imageView2,R.id.cardback1,-1);
				setCardData(contentViewExpanded,  Integer.parseInt(cards.split(",")[1]),
						R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2, R.id.imageView3,R.id.cardback2,-1);
				setCardData(contentViewExpanded,  Integer.parseInt(cards.split(",")[2]),
						R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3, R.id.imageView4,R.id.cardback3,-1);
			}
		}
	}

	/**
	 * Card values 0..51 map to rank (card + 1) % 13 (0 meaning king) and suit card / 13;
	 * negative values are special cards (-1 joker, -2 blind).
	 */
	public void setCardData(RemoteViews contentView,int card,int cardtop1,int tenId,int suit,int suitmini,int joker,int back,int suitviewsmall) {

		// The -1 defaults stand for "no suit". A negative card keeps indexSuit at -1, so the suit
		// views are hidden further down.
		int indexTopLeft = -1;
		int indexSuit = -1;
		if (card >= 0) {// showing value card
			// For example, card 12 gives 13 (king), card 13 gives 1 (ace) with suit 1, and card 51
			// gives 13 with suit 3.
			indexTopLeft = (card + 1) % 13;
			indexTopLeft = indexTopLeft == 0 ? 13 : indexTopLeft;
			// Values of 52 or more give a suit index of 4 or more, and the suit switches draw
			// these as spades through their default branch.
			indexSuit = (card) / 13;
		} else if (card < 0) {
			indexTopLeft = card;
		}
		// Only ranks 1 to 10 reach this branch, because non-negative cards give 1 to 13 and
		// negative cards stay negative.
		if (indexTopLeft <= 10 && indexTopLeft >= 0) {
			if (indexTopLeft > 1) {
				// A ten is split over two text views, "1" and "0", and the second view is shown
				// only for this rank.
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
			// Face cards and all negative values land here, and the ten view is hidden for each of
			// them.
			contentView.setViewVisibility(tenId, View.INVISIBLE);
			// A negative value other than -1 or -2, such as -3, matches no case and leaves the
			// rank text unchanged.
			switch (indexTopLeft) {
				case -2:// blind card
					setBlind(contentView,card, cardtop1, suit, suitmini,joker, back,suitviewsmall);
					break;
				case -1:// show joker
					contentView.setTextViewText(cardtop1, "");
					contentView.setImageViewResource(joker, R.drawable.card_back_joker_60);
					break;
				case 11:// show jack
					contentView.setTextViewText(cardtop1, "J");
					// Face cards put the jack, queen or king picture into the large suit view
					// instead of a suit symbol.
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
		// Numbers, aces and every negative value take this branch. Face cards take the else
		// branch, which keeps their picture in the suit view.
		if (indexTopLeft <= 10) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// On Jelly Bean and later the large suit view is used, with 15 pixels of padding
				// on each side. The small suit view is hidden when a real id (> 0) was passed.
				contentView.setViewPadding(suit,15,15,15,15);
				contentView.setViewVisibility(suit, View.VISIBLE);
				if (suitviewsmall>0){
					contentView.setViewVisibility(suitviewsmall, View.INVISIBLE);
				}

			}else{
				// Only the small layout is drawn below Jelly Bean, so suitviewsmall holds a real
				// id here.
				contentView.setViewVisibility(suitviewsmall, View.VISIBLE);
				contentView.setViewVisibility(suit, View.INVISIBLE);
			}
			switch (indexSuit) {
			// Negative cards reach this case after the joker or blind handling, and both suit
			// views are hidden.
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
				// Hearts and diamonds share one red text colour, while spades and clubs use black.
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
			// For face cards, only the rank colour and the mini suit follow the suit.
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
	 * setCardData calls this for value -2 to hide the rank, the suit, the mini suit and the joker
	 * and show the card back. setCardData then still runs its suit step, which hides the suit
	 * views again.
	 */
	public void setBlind(RemoteViews contentView,int card, int cardtop1,
			int suit, int suitmini,int joker,int back,int suitviewsmall) {
		contentView.setViewVisibility(card, View.INVISIBLE);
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
