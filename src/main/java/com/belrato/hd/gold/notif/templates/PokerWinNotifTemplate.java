/*
 * Builds the poker-win push notification from two RemoteViews layouts: a collapsed one, and an
 * expanded one that is attached from API 16 on. buildFinalNotification first calls
 * intialiseContentView, which creates both views, draws a five-card hand from params[7] and
 * applies a cropped bitmap. It then wires click intents, button labels, message text, lights,
 * vibration and sound onto the inherited notification. setNotificationCardView checks and sorts
 * the five card codes, and setCardOnNotification turns each code into rank text, suit images and
 * colours, with hideDefaultCardView handling the hidden-card code. All data comes from the
 * NotificationDataParser singleton fetched in the constructor.
 */
package com.belrato.hd.gold.notif.templates;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belrato.hd.gold.NotificationDataParser;
import com.belrato.hd.gold.R;
import com.belrato.hd.gold.Utils;
import com.belrato.hd.gold.gold;

import java.util.List;

/**
 * Relies on the inherited notification, contentView, contentViewExpanded and params fields; the
 * two RemoteViews are replaced with new instances on every build.
 */
public class PokerWinNotifTemplate extends NotifTemplate {

	/**
	 * Stores the context and takes the shared parser instance, both of which
	 * buildFinalNotification and its helpers read.
	 */
	public PokerWinNotifTemplate(Context context) {
		super(context);
		this.context = context;
		notificationDataParser = NotificationDataParser.getInstance();
	}

	/**
	 * Returns the inherited notification after filling it. intialiseContentView must run first,
	 * because contentView and contentViewExpanded are created there and every later step writes
	 * into them.
	 */
	@Override
	public Notification buildFinalNotification() {

		intialiseContentView();

		notification.contentView = contentView;

		// bigContentView is set only from API 16 (JELLY_BEAN); below that the expanded view is
		// still filled but never attached.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			notification.bigContentView = contentViewExpanded;

		// Only gameplay-win pushes give the expanded JoinButton2 a click intent and, when the key
		// exists, the large label; other types set nothing on it here.
		if (notificationDataParser.getType() == gold.PUSH_NOTIF_GAMEPLAY_WIN) {

			contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton2,
					notificationDataParser.getPendinIntent());

			if (NotificationDataParser.largeButtonKeyExists)
				contentViewExpanded.setTextViewText(R.id.JoinButton2,
						notificationDataParser.getLargeButtonValue());
		}

		/** Setting up default for smaller version of poker win notification **/
		contentView.setOnClickPendingIntent(R.id.ignoreButton,
				notificationDataParser.getPendingSwitchIntent());

		if (contentViewExpanded != null)
			contentViewExpanded.setOnClickPendingIntent(R.id.IgnoreButton,
					notificationDataParser.getPendingSwitchIntent());

		// The join button and the picture both open the main pending intent, so tapping the image
		// acts like joining.
		contentView.setOnClickPendingIntent(R.id.joinButton,
				notificationDataParser.getPendinIntent());
		contentView.setOnClickPendingIntent(R.id.imageView1,
				notificationDataParser.getPendinIntent());
		// The title takes priority, and a null title falls back to getText. For example, a null
		// title with text "x" gives "x". The chosen string is parsed as HTML for both views.
		String text = notificationDataParser.getTitle() == null ? notificationDataParser
				.getText() : notificationDataParser.getTitle();

		contentView.setTextViewText(R.id.textView1, Html.fromHtml(text));
		// The collapsed join label is replaced only when the small-button key came in the payload;
		// otherwise the layout's own label stays.
		if (NotificationDataParser.smallButtonKeyExists)
			contentView.setTextViewText(R.id.joinButton,
					notificationDataParser.getSmallButtonValue());
		/** Setting up default for bigger version of poker win notification **/
		contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton,
				notificationDataParser.getPendinIntent());
		contentViewExpanded.setTextViewText(R.id.TextView1, Html.fromHtml(text));

		// The expanded JoinButton takes the large label, the same value the gameplay-win branch
		// above puts on JoinButton2.
		if (NotificationDataParser.largeButtonKeyExists)
			contentViewExpanded.setTextViewText(R.id.JoinButton,
					notificationDataParser.getLargeButtonValue());

		// Auto-cancel removes the notification once it is tapped. Lights and vibration are OR-ed
		// onto any defaults already set rather than replacing them.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_VIBRATE;

		// The sound is a resource URI built from the package name and the numeric raw resource id:
		// the poker sound when IsPokerWinNotification is true, otherwise the drums clip.
		notification.sound = Uri.parse("android.resource://"
				+ context.getPackageName() + "/"
				+ (notificationDataParser.IsPokerWinNotification() ? R.raw.poker_notif_sound
						: R.raw.drums));
		return notification;
	}

	/**
	 * Creates fresh collapsed and expanded RemoteViews on each call and fills their card and image
	 * parts. The bitmap steps come last and return early when the parser has no bitmap, so the
	 * visibility changes at the end happen only when an image is present.
	 */
	private void intialiseContentView() {
		Log.e("intialiseContentView poker====>","initView");
		contentView = new RemoteViews(context.getPackageName(),
				R.layout.pokerwinnotif);

		contentViewExpanded = new RemoteViews(context.getPackageName(),
				R.layout.pokerwinnotifexpanded);

		// The card string is drawn only when it is non-null and non-empty; otherwise the card
		// views keep their layout defaults.
		if (params[7] != null && !params[7].equals("")) {
			setNotificationCardView(contentView, contentViewExpanded,
					params[7]);
		}

		// Without a bitmap, both views keep their layout images and the expanded view keeps all of
		// its buttons visible.
		if(notificationDataParser.getBitmap() == null)
			return;

		// Both views get the same bitmap, cropped by getCroppedBitmap with 160. The collapsed view
		// shows it in imageView1 and the expanded view in ImageView8.
		contentView.setImageViewBitmap(R.id.imageView1, notificationDataParser
				.getCroppedBitmap(notificationDataParser.getBitmap(), 160));

		contentViewExpanded.setImageViewBitmap(R.id.ImageView8,
				notificationDataParser.getCroppedBitmap(
						notificationDataParser.getBitmap(), 160));

		// When a bitmap is present, only the first join button is shown in the expanded view.
		contentViewExpanded.setViewVisibility(R.id.JoinButton, View.VISIBLE);
		contentViewExpanded.setViewVisibility(R.id.JoinButton2, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.ImageView1, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.IgnoreButton, View.INVISIBLE);

	}

	/**
	 * Draws a five-card hand from a comma-separated list of card codes. The string is used only
	 * when it splits into exactly five pieces and every piece passes Utils.isParsable; otherwise
	 * neither view is touched. For example, "0,12,25" fails the count check and draws nothing.
	 */
	private void setNotificationCardView(RemoteViews contentView,
			RemoteViews contentViewExpanded, String string) {
		String[] cardArray = string.split(",");
		boolean valid = cardArray.length == 5;
		for (String card : cardArray) {
			if (!Utils.isParsable(card)) {
				valid = false;
				break;
			}
		}

		if (valid) {
			// Cards are placed in the order Utils.getSortedPokerCards returns, so slot 1 gets the
			// list's first element rather than the first piece of the string.
			List<Integer> cardArrayList = Utils.getSortedPokerCards(cardArray);

			// Collapsed slots pass a real small-suit id, which is shown below API 16 in place of
			// the large suit image.
			setCardOnNotification(contentView, cardArrayList.get(0), R.id.card1, R.id.cardten1, R.id.suit1,
					R.id.suitmini1, R.id.imageView2, R.id.cardback1,
					R.id.suit1small);

			setCardOnNotification(contentView, cardArrayList.get(1), R.id.card2, R.id.cardten2, R.id.suit2,
					R.id.suitmini2, R.id.imageView3, R.id.cardback2,
					R.id.suit2small);

			setCardOnNotification(contentView, cardArrayList.get(2), R.id.card3, R.id.cardten3, R.id.suit3,
					R.id.suitmini3, R.id.imageView4, R.id.cardback3,
					R.id.suit3small);

			setCardOnNotification(contentView, cardArrayList.get(3), R.id.card4, R.id.cardten4, R.id.suit4,
					R.id.suitmini4, R.id.imageViewCard4, R.id.cardback3,
					R.id.suit4small);

			setCardOnNotification(contentView, cardArrayList.get(4), R.id.card5, R.id.cardten5, R.id.suit5,
					R.id.suitmini5, R.id.imageViewCard5, R.id.cardback3,
					R.id.suit5small);

			// The expanded views are only filled where bigContentView is attached. Passing -1 as
			// cardSuitSmall means no small-suit view is touched.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				setCardOnNotification(contentViewExpanded, cardArrayList.get(0),
						R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1,
						R.id.imageView2, R.id.cardback1, -1);

				setCardOnNotification(contentViewExpanded, cardArrayList.get(1),
						R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2,
						R.id.imageView3, R.id.cardback2, -1);

				setCardOnNotification(contentViewExpanded, cardArrayList.get(2),
						R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3,
						R.id.imageView4, R.id.cardback3, -1);

				setCardOnNotification(contentViewExpanded, cardArrayList.get(3),
						R.id.Card4, R.id.Cardten4, R.id.Suit4, R.id.Suitmini4,
						R.id.imageViewCard4, R.id.cardback3, -1);

				setCardOnNotification(contentViewExpanded, cardArrayList.get(4),
						R.id.Card5Real, R.id.Cardten5, R.id.Suit5, R.id.Suitmini5,
						R.id.imageViewCard5, R.id.cardback3, -1);
			}
		}

	}

	/**
	 * value is a card code. 0..51 maps to a rank and suit, -1 shows a joker back and -2 hides the
	 * card. cardSuitSmall is an optional small-suit view id, and values of 0 or below are skipped.
	 */
	private void setCardOnNotification(RemoteViews contentView, int value,
			int cardText, int cardTen, int cardSuit, int suitMini, int cardImageId,
			int cardBack, int cardSuitSmall) {
		// Non-negative codes split into rank and suit. The rank is (value+1)%13, with 0 read as
		// 13, and the suit is value/13. Examples: 0 gives rank 1 (ace) of suit 0, 9 gives rank 10,
		// 12 gives 13 (king), 25 gives king of suit 1, and 51 gives king of suit 3. Negative codes
		// keep their value, and the suit stays -1.
		int suitNumber = -1;
		if (value >= 0) {
			int rank = (value + 1) % 13;
			suitNumber = value / 13;
			value = (rank == 0) ? 13 : rank;
		}

		// Ranks 1 to 10 only write text. Rank 1 shows "A", rank 10 is split across two views as
		// "1" and "0", and ranks 2 to 9 show the digit and hide the second view.
		if (value <= 10 && value >= 0) {
			if (value > 1) {
				if (value == 10) {
					contentView.setTextViewText(cardText, "1");
					contentView.setTextViewText(cardTen, "0");
					contentView.setViewVisibility(cardTen, View.VISIBLE);
				} else {
					contentView.setViewVisibility(cardTen, View.INVISIBLE);
					contentView.setTextViewText(cardText, value + "");
				}
			} else {
				contentView.setViewVisibility(cardTen, View.INVISIBLE);
				contentView.setTextViewText(cardText, "A");
			}
		} else {
			contentView.setViewVisibility(cardTen, View.INVISIBLE);
			// Face cards put their picture in cardSuit here. Code -1 blanks the text and puts the
			// joker back in cardImageId, and -2 hides the card. Any other negative code matches no
			// case and only has its ten view hidden.
			switch (value) {
			case -2:
				hideDefaultCardView(contentView, value, cardText, cardSuit, suitMini,
						cardImageId, cardBack, cardSuitSmall);
				break;
			case -1:
				contentView.setTextViewText(cardText, "");
				contentView.setImageViewResource(cardImageId,
						R.drawable.card_back_joker_60);
				break;
			case 11:
				contentView.setTextViewText(cardText, "J");
				contentView.setImageViewResource(cardSuit, R.drawable.jack);
				break;
			case 12:
				contentView.setTextViewText(cardText, "Q");
				contentView.setImageViewResource(cardSuit, R.drawable.queen);
				break;
			case 13:
				contentView.setTextViewText(cardText, "K");
				contentView.setImageViewResource(cardSuit, R.drawable.king);
				break;
			}
		}

		// This branch covers ranks up to 10 and every negative code. From API 16 the large suit
		// image is padded by 15 and shown, and the small one is hidden when an id above 0 was
		// passed; below API 16 the small one is shown instead. Expanded calls run only on API 16
		// and above, so their -1 id never reaches the pre-16 branch.
		if (value <= 10) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				contentView.setViewPadding(cardSuit, 15, 15, 15, 15);
				contentView.setViewVisibility(cardSuit, View.VISIBLE);
				if (cardSuitSmall > 0)
					contentView.setViewVisibility(cardSuitSmall, View.INVISIBLE);
			} else {
				contentView.setViewVisibility(cardSuitSmall, View.VISIBLE);
				contentView.setViewVisibility(cardSuit, View.INVISIBLE);
			}
			// Suit -1 means a negative code, and it hides the suit images after they were made
			// visible above, so a joker or hidden card ends with no suit showing. Suits 0 to 3 map
			// to spades, hearts, clubs and diamonds, with hearts and diamonds coloured #A03C3C.
			// Codes of 52 or more give suit 4 or above and fall to the spades default.
			switch (suitNumber) {
			case -1:
				contentView.setViewVisibility(suitMini, View.INVISIBLE);
				contentView.setViewVisibility(cardSuit, View.INVISIBLE);
				break;
			case 0:
				contentView.setTextColor(cardText, Color.BLACK);
				contentView.setTextColor(cardTen, Color.BLACK);
				contentView.setImageViewResource(cardSuit, R.drawable.spades);
				contentView.setImageViewResource(suitMini, R.drawable.spades);
				break;
			case 1:
				contentView.setTextColor(cardText, Color.parseColor("#A03C3C"));
				contentView.setTextColor(cardTen, Color.parseColor("#A03C3C"));
				contentView.setImageViewResource(cardSuit, R.drawable.heart);
				contentView.setImageViewResource(suitMini, R.drawable.heart);
				break;
			case 2:
				contentView.setTextColor(cardText, Color.BLACK);
				contentView.setTextColor(cardTen, Color.BLACK);
				contentView.setImageViewResource(cardSuit, R.drawable.club);
				contentView.setImageViewResource(suitMini, R.drawable.club);
				break;
			case 3:
				contentView.setTextColor(cardText, Color.parseColor("#A03C3C"));
				contentView.setTextColor(cardTen, Color.parseColor("#A03C3C"));
				contentView.setImageViewResource(cardSuit, R.drawable.diamond);
				contentView.setImageViewResource(suitMini, R.drawable.diamond);
				break;
			default:
				contentView.setTextColor(cardText, Color.BLACK);
				contentView.setTextColor(cardTen, Color.BLACK);
				contentView.setImageViewResource(cardSuit, R.drawable.spades);
				contentView.setImageViewResource(suitMini, R.drawable.spades);
			}
		} else {
			// Face cards keep the jack, queen or king picture set in cardSuit above, so only the
			// mini suit and the letter colour follow the suit; the ten view was already hidden.
			if (cardSuitSmall > 0)
				contentView.setViewVisibility(cardSuitSmall, View.INVISIBLE);
			switch (suitNumber) {
			case 0:
				contentView.setTextColor(cardText, Color.BLACK);
				contentView.setImageViewResource(suitMini, R.drawable.spades);
				break;
			case 1:
				contentView.setTextColor(cardText, Color.parseColor("#A03C3C"));
				contentView.setImageViewResource(suitMini, R.drawable.heart);
				break;
			case 2:
				contentView.setTextColor(cardText, Color.BLACK);
				contentView.setImageViewResource(suitMini, R.drawable.club);
				break;
			case 3:
				contentView.setTextColor(cardText, Color.parseColor("#A03C3C"));
				contentView.setImageViewResource(suitMini, R.drawable.diamond);
				break;
			default:
				contentView.setTextColor(cardText, Color.BLACK);
				contentView.setImageViewResource(suitMini, R.drawable.spades);
			}
		}

	}

	/**
	 * Used for code -2. It hides the text, suit, mini suit and card image views and shows the card
	 * back, so the slot reads as a face-down card. The small suit view is hidden only for ids
	 * above 0, which skips the -1 passed for expanded slots.
	 */
	private void hideDefaultCardView(RemoteViews contentView, int value,
			int cardText, int cardSuit, int suitMini, int cardImageId, int cardBack, int cardSuitSmall) {
		contentView.setViewVisibility(value, View.INVISIBLE);
		contentView.setViewVisibility(cardText, View.INVISIBLE);
		contentView.setViewVisibility(cardSuit, View.INVISIBLE);
		contentView.setViewVisibility(suitMini, View.INVISIBLE);
		contentView.setViewVisibility(cardImageId, View.INVISIBLE);
		contentView.setViewVisibility(cardBack, View.VISIBLE);
		if (cardSuitSmall > 0)
			contentView.setViewVisibility(cardSuitSmall, View.INVISIBLE);
	}

}
