/*
 * Builds the self-turn push notification from collapsed and expanded RemoteViews, with the
 * expanded view attached from API 16 on. buildFinalNotification calls intialiseContentView first,
 * which creates both views, draws up to three cards from params[7] and sets the cropped bitmap on
 * each. It then wires click intents, button labels, the body text, lights, vibration and sound.
 * setCardOnNotification maps each card code to rank text, suit images and colours, and
 * hideDefaultCardView handles the hidden-card code. The parser, context, params and notification
 * fields are not declared here and come from the NotifTemplate base.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;
import com.belrato.hd.gold.Utils;
import com.belrato.hd.gold.gold;

public class SelfTurnNotifTemplate extends NotifTemplate {

	@SuppressWarnings("unused")
	private static String clazz = "SelfTurnNotifTemplate";

	public SelfTurnNotifTemplate(Context context) {
		super(context);
	}

	/**
	 * Returns the inherited notification after filling it. intialiseContentView must run first,
	 * because every later step writes into the views it creates.
	 */
	@Override
	public Notification buildFinalNotification() {
		intialiseContentView();

		notification.contentView = contentView;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			notification.bigContentView = contentViewExpanded;

		// Gameplay-win pushes wire the expanded JoinButton2 with the large label, and
		// join-specific-table pushes wire JoinButton with the small label. The JoinButton settings
		// further down run for every type and can replace these: with both button keys present, a
		// join-specific-table push ends with the large label.
		if (notificationDataParser.getType() == gold.PUSH_NOTIF_GAMEPLAY_WIN) {

			contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton2,
					notificationDataParser.getPendinIntent());

			if (NotificationDataParser.largeButtonKeyExists)
				contentViewExpanded.setTextViewText(R.id.JoinButton2,
						notificationDataParser.getLargeButtonValue());
		} else if (notificationDataParser.getType() == gold.PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE) {
			contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,
					notificationDataParser.getPendinIntent());

			if (NotificationDataParser.smallButtonKeyExists)
				contentViewExpanded.setTextViewText(R.id.JoinButton,
						notificationDataParser.getSmallButtonValue());
		}

		/** Setting up default for smaller version of poker win notification **/

		contentView.setOnClickPendingIntent(R.id.ignoreButton,
				notificationDataParser.getPendingSwitchIntent());
		if (contentViewExpanded != null)
			contentViewExpanded.setOnClickPendingIntent(R.id.IgnoreButton,
					notificationDataParser.getPendingSwitchIntent());

		// The join button and the picture both open the main pending intent, while the ignore
		// buttons above use the switch intent.
		contentView.setOnClickPendingIntent(R.id.joinButton,
				notificationDataParser.getPendinIntent());
		contentView.setOnClickPendingIntent(R.id.imageView1,
				notificationDataParser.getPendinIntent());
		// Unlike the poker-win template, only the body text is used here, never the title; it is
		// read as HTML in both views.
		String text = notificationDataParser.getText();
		contentView.setTextViewText(R.id.textView1, Html.fromHtml(text));

		// The small label replaces the collapsed join text only when its key came in the payload.
		if (NotificationDataParser.smallButtonKeyExists)
			contentView.setTextViewText(R.id.joinButton,
					notificationDataParser.getSmallButtonValue());

		/** Setting up default for bigger version of poker win notification **/
		contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,
				notificationDataParser.getPendinIntent());
		contentViewExpanded.setTextViewText(R.id.TextView1, Html.fromHtml(text));

		// This runs after the type branch above, so on the expanded JoinButton the large label
		// wins over the small one when both keys exist.
		if (NotificationDataParser.largeButtonKeyExists)
			contentViewExpanded.setTextViewText(R.id.JoinButton,
					notificationDataParser.getLargeButtonValue());

		// Tapping cancels the notification, and lights and vibration are OR-ed onto the existing
		// defaults.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_VIBRATE;

		// The sound URI is built from the package name and the numeric raw resource id, choosing
		// the poker sound or the drums clip by IsPokerWinNotification.
		notification.sound = Uri.parse("android.resource://"
				+ context.getPackageName() + "/"
				+ (notificationDataParser.IsPokerWinNotification() ? R.raw.poker_notif_sound
						: R.raw.drums));

		return notification;
	}

	/**
	 * Creates fresh views on each call and draws cards when params[7] is non-empty. It then sets
	 * the same bitmap, cropped with 160, on imageView1 of both views.
	 */
	private void intialiseContentView() {
		contentView = new RemoteViews(context.getPackageName(),
				R.layout.selfturnnotif);

		contentViewExpanded = new RemoteViews(context.getPackageName(),
				R.layout.selfturnnotifexpanded);

		if (!params[7].equals("")) {
			setNotificationCardView(contentView, contentViewExpanded,
					params[7]);
		}

		contentView.setImageViewBitmap(R.id.imageView1, notificationDataParser
				.getCroppedBitmap(notificationDataParser.getBitmap(), 160));

		contentViewExpanded.setImageViewBitmap(R.id.imageView1, notificationDataParser
				.getCroppedBitmap(notificationDataParser.getBitmap(), 160));
	}

	/**
	 * Draws three cards from a comma-separated code string, in the order given. All three card
	 * backs are hidden first, so a back shows again only for a slot whose code is -2. The string
	 * is split again for each use.
	 */
	private void setNotificationCardView(RemoteViews contentView,
			RemoteViews contentViewExpanded, String string) {

		contentView.setViewVisibility(R.id.cardback1, View.INVISIBLE);
		contentView.setViewVisibility(R.id.cardback2, View.INVISIBLE);
		contentView.setViewVisibility(R.id.cardback3, View.INVISIBLE);

		contentViewExpanded.setViewVisibility(R.id.cardback1, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback2, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback3, View.INVISIBLE);

		// Fewer than three pieces draw no card.
		if (string.split(",").length >= 3 && Utils.isParsable(string.split(",")[0])
				&& Utils.isParsable(string.split(",")[1])
				&& Utils.isParsable(string.split(",")[2])) {
			// Only the first three pieces are read, and any further pieces are ignored. For
			// example, "0,13,26,5" draws codes 0, 13 and 26, which are the aces of suits 0, 1 and
			// 2.
			setCardOnNotification(contentView,
					Integer.parseInt(string.split(",")[0]), R.id.card1,
					R.id.cardten1, R.id.suit1, R.id.suitmini1, R.id.imageView2,
					R.id.cardback1, R.id.suit1small);

			setCardOnNotification(contentView,
					Integer.parseInt(string.split(",")[1]), R.id.card2,
					R.id.cardten2, R.id.suit2, R.id.suitmini2, R.id.imageView3,
					R.id.cardback2, R.id.suit2small);

			setCardOnNotification(contentView,
					Integer.parseInt(string.split(",")[2]), R.id.card3,
					R.id.cardten3, R.id.suit3, R.id.suitmini3, R.id.imageView4,
					R.id.cardback3, R.id.suit3small);

			// Expanded cards are drawn only from API 16 on, matching where bigContentView is
			// attached. cardSuitSmall is -1, so no small-suit view is used.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				setCardOnNotification(contentViewExpanded,
						Integer.parseInt(string.split(",")[0]), R.id.Card1,
						R.id.Cardten1, R.id.Suit1, R.id.Suitmini1,
						R.id.imageView2, R.id.cardback1, -1);

				setCardOnNotification(contentViewExpanded,
						Integer.parseInt(string.split(",")[1]), R.id.Card2,
						R.id.Cardten2, R.id.Suit2, R.id.Suitmini2,
						R.id.imageView3, R.id.cardback2, -1);

				setCardOnNotification(contentViewExpanded,
						Integer.parseInt(string.split(",")[2]), R.id.Card3,
						R.id.Cardten3, R.id.Suit3, R.id.Suitmini3,
						R.id.imageView4, R.id.cardback3, -1);
			}
		}

	}

	/**
	 * Maps one card code onto a slot's views. Codes 0 and up split into rank (value+1)%13, with 0
	 * read as 13, and suit value/13. For example, code 10 gives rank 11 (jack) of suit 0, and code
	 * 38 gives king of suit 2. Code -1 shows the joker back in cardSuitBig, -2 hides the slot, and
	 * other negatives leave the suit at -1.
	 */
	private void setCardOnNotification(RemoteViews remoteView, int value,
			int cardVal, int cardTen, int cardSuit, int cardSuitMini,
			int cardSuitBig, int cardBack, int cardSuitSmall) {

		int suitNumber = -1;
		if (value >= 0) {
			int rank = (value + 1) % 13;
			suitNumber = value / 13;
			value = (rank == 0) ? 13 : rank;
		}

		// Ranks 1 to 10 set text only. Rank 1 becomes "A", rank 10 is written as "1" in cardVal
		// plus "0" in cardTen, and other ranks hide cardTen.
		if (value <= 10 && value >= 0) {
			if (value > 1) {
				if (value == 10) {
					remoteView.setTextViewText(cardVal, "1");
					remoteView.setTextViewText(cardTen, "0");
					remoteView.setViewVisibility(cardTen, View.VISIBLE);
				} else {
					remoteView.setViewVisibility(cardTen, View.INVISIBLE);
					remoteView.setTextViewText(cardVal, "" + value);
				}
			} else {
				remoteView.setViewVisibility(cardTen, View.INVISIBLE);
				remoteView.setTextViewText(cardVal, "A");
			}
		} else {
			remoteView.setViewVisibility(cardTen, View.INVISIBLE);
			// Face cards put the jack, queen or king picture in cardSuit. That picture stays,
			// because the face branch below never sets cardSuit again.
			switch (value) {
			case -2:
				hideDefaultCardView(remoteView, value, cardVal, cardSuit,
						cardSuitMini, cardSuitBig, cardBack, cardSuitSmall);
				break;
			case -1:
				remoteView.setTextViewText(cardVal, "");
				remoteView.setImageViewResource(cardSuitBig,
						R.drawable.card_back_joker_60);
				break;
			case 11:
				remoteView.setTextViewText(cardVal, "J");
				remoteView.setImageViewResource(cardSuit, R.drawable.jack);
				break;
			case 12:
				remoteView.setTextViewText(cardVal, "Q");
				remoteView.setImageViewResource(cardSuit, R.drawable.queen);
				break;
			case 13:
				remoteView.setTextViewText(cardVal, "K");
				remoteView.setImageViewResource(cardSuit, R.drawable.king);
				break;
			}
		}

		// This branch covers ranks up to 10 and all negative codes. From API 16 the large suit is
		// padded by 15 and shown, with the small suit hidden only for ids above 0; below API 16
		// the small suit shows. The -1 id from expanded calls only reaches the API 16 path, since
		// those calls are made on API 16 and above.
		if (value <= 10) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				remoteView.setViewPadding(cardSuit, 15, 15, 15, 15);
				remoteView.setViewVisibility(cardSuit, View.VISIBLE);
				if (cardSuitSmall > 0)
					remoteView.setViewVisibility(cardSuitSmall, View.INVISIBLE);
			} else {
				remoteView.setViewVisibility(cardSuitSmall, View.VISIBLE);
				remoteView.setViewVisibility(cardSuit, View.INVISIBLE);
			}
			// Suit -1 hides both suit images again after they were made visible above, so jokers
			// and hidden cards show no suit. Suits 1 and 3 use the #A03C3C text colour and suits 0
			// and 2 use black. Suit 4 or more, from codes 52 and up, falls to the spades default.
			switch (suitNumber) {
			case -1:
				remoteView.setViewVisibility(cardSuitMini, View.INVISIBLE);
				remoteView.setViewVisibility(cardSuit, View.INVISIBLE);
				break;
			case 0:
				remoteView.setTextColor(cardVal, Color.BLACK);
				remoteView.setTextColor(cardTen, Color.BLACK);

				remoteView.setImageViewResource(cardSuit, R.drawable.spades);
				remoteView.setImageViewResource(cardSuitMini, R.drawable.spades);
				break;
			case 1:
				remoteView.setTextColor(cardVal, Color.parseColor("#A03C3C"));
				remoteView.setTextColor(cardTen, Color.parseColor("#A03C3C"));
				remoteView.setImageViewResource(cardSuit, R.drawable.heart);
				remoteView.setImageViewResource(cardSuitMini, R.drawable.heart);
				break;
			case 2:
				remoteView.setTextColor(cardVal, Color.BLACK);
				remoteView.setTextColor(cardTen, Color.BLACK);
				remoteView.setImageViewResource(cardSuit, R.drawable.club);
				remoteView.setImageViewResource(cardSuitMini, R.drawable.club);
				break;
			case 3:
				remoteView.setTextColor(cardVal, Color.parseColor("#A03C3C"));
				remoteView.setTextColor(cardTen, Color.parseColor("#A03C3C"));
				remoteView.setImageViewResource(cardSuit, R.drawable.diamond);
				remoteView.setImageViewResource(cardSuitMini, R.drawable.diamond);
				break;
			default:
				remoteView.setTextColor(cardVal, Color.BLACK);
				remoteView.setTextColor(cardTen, Color.BLACK);
				remoteView.setImageViewResource(cardSuit, R.drawable.spades);
				remoteView.setImageViewResource(cardSuitMini, R.drawable.spades);
			}
		} else {
			// For face cards cardTen is already hidden, so only the letter colour and the mini
			// suit follow the suit.
			if (cardSuitSmall > 0)
				remoteView.setViewVisibility(cardSuitSmall, View.INVISIBLE);
			switch (suitNumber) {
			case 0:
				remoteView.setTextColor(cardVal, Color.BLACK);
				remoteView.setImageViewResource(cardSuitMini, R.drawable.spades);
				break;
			case 1:
				remoteView.setTextColor(cardVal, Color.parseColor("#A03C3C"));
				remoteView.setImageViewResource(cardSuitMini, R.drawable.heart);
				break;
			case 2:
				remoteView.setTextColor(cardVal, Color.BLACK);
				remoteView.setImageViewResource(cardSuitMini, R.drawable.club);
				break;
			case 3:
				remoteView.setTextColor(cardVal, Color.parseColor("#A03C3C"));
				remoteView.setImageViewResource(cardSuitMini, R.drawable.diamond);
				break;
			default:
				remoteView.setTextColor(cardVal, Color.BLACK);
				remoteView.setImageViewResource(cardSuitMini, R.drawable.spades);
			}
		}
	}

	/**
	 * Turns a slot into a face-down card: it hides the value, suit, mini suit and big image views,
	 * shows the back, and hides the small suit only when a positive id was given.
	 */
	private void hideDefaultCardView(RemoteViews remoteView, int cardId,
			int cardVal, int cardSuit, int suitMini, int cardSuitBig, int cardBack, int cardSuitSmall) {
		remoteView.setViewVisibility(cardId, View.INVISIBLE);
		remoteView.setViewVisibility(cardVal, View.INVISIBLE);
		remoteView.setViewVisibility(cardSuit, View.INVISIBLE);
		remoteView.setViewVisibility(suitMini, View.INVISIBLE);
		remoteView.setViewVisibility(cardSuitBig, View.INVISIBLE);
		remoteView.setViewVisibility(cardBack, View.VISIBLE);
		if (cardSuitSmall > 0)
			remoteView.setViewVisibility(cardSuitSmall, View.INVISIBLE);

	}
}
