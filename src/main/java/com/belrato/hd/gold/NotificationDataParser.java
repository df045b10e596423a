/*
 * Keeps the fields of the most recently parsed push in one shared instance, so parseData must run
 * before any getter, and each push overwrites the previous one's fields. parseData reads the
 * intent's extras and downloads the optional image on the calling thread. It then builds three
 * activity intents that differ only in request code and action. The two button flags are static,
 * so they also reflect the last parsed push rather than any one instance.
 */
package com.belrato.hd.gold;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one push's extras (parseData) and answers the scheduler, NotifFactory and the templates.
 * The payload keys are listed in the README.
 */
public class NotificationDataParser {

    private static final String TAG = "NotificationDataParser";
    private static NotificationDataParser _instance;

    public static boolean largeButtonKeyExists;
    public static boolean smallButtonKeyExists;
    public boolean customTypeKeyExists;

    private int type;
    private String title;
    private String text;
    private String[] params = new String[10];
    private String phylumTracking;
    private String customTypeValue;
    private String style;
    private boolean abWin;
    private boolean pokerWin;
    private String smallButtonValue;
    private String largeButtonValue;
    private Bitmap bitmap;
    private PendingIntent pendingIntent;
    private PendingIntent pendingSwitchIntent;
    private PendingIntent pendingLeaveIntent;

    /**
     * The instance is created lazily, and the method is synchronized so two threads cannot each
     * build one.
     */
    public static synchronized NotificationDataParser getInstance() {
        if (_instance == null) {
            _instance = new NotificationDataParser();
        }
        return _instance;
    }

    public void parseData(Context context, Intent intent) throws JSONException {
        Bundle bundle = intent.getExtras();
        // "typenew" must be present and numeric, otherwise parseInt throws NumberFormatException.
        // In that case the remaining fields keep the previous push's values.
        type = Integer.parseInt(bundle.getString("typenew"));
        title = bundle.getString("title");
        text = bundle.getString("text");
        // A fresh array is made for every push, so a param missing from this push reads as null
        // instead of the previous value. Index 0 is never filled; param1 to param9 go to slots 1
        // to 9.
        params = new String[10];
        for (int i = 1; i < 10; i++) {
            params[i] = bundle.getString("param" + i);
        }
        phylumTracking = bundle.getString("phylum_tracking", "");
        customTypeKeyExists = bundle.containsKey("custom_type");
        customTypeValue = bundle.getString("custom_type");
        style = bundle.getString("style", "");
        // Only the exact string "true" counts: a missing key, "TRUE" or "1" all give false.
        abWin = "true".equals(bundle.getString("ab_win"));
        pokerWin = "true".equals(bundle.getString("poker_win"));
        smallButtonKeyExists = bundle.containsKey("small_button");
        smallButtonValue = bundle.getString("small_button");
        largeButtonKeyExists = bundle.containsKey("large_button");
        largeButtonValue = bundle.getString("large_button");
        // This is a blocking network read on the caller's thread. A failed load, or a missing key,
        // leaves bitmap null.
        bitmap = bundle.containsKey("image_url") ? loadBitmap(bundle.getString("image_url")) : null;
        // The distinct request codes 0, 1 and 2 keep the three PendingIntents apart from one
        // another.
        pendingIntent = openGameIntent(context, 0, "join");
        pendingSwitchIntent = openGameIntent(context, 1, "switch");
        pendingLeaveIntent = openGameIntent(context, 2, "leave");
    }

    /**
     * Opens gold with {"notifType":"push","type":..,"action":..} as the intent data, as the local
     * notifications do.
     */
    private PendingIntent openGameIntent(Context context, int requestCode, String action) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("notifType", "push");
        payload.put("type", type);
        payload.put("action", action);
        Intent intent = new Intent(context, gold.class);
        // The JSON text itself becomes the intent's data URI, e.g.
        // {"notifType":"push","type":13,"action":"join"} for a type 13 push.
        intent.setData(Uri.parse(payload.toString()));
        // CLEAR_TOP together with SINGLE_TOP brings a running gold activity to the top of its task
        // instead of starting a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Bitmap loadBitmap(String url) {
        // try-with-resources closes the stream even if decoding fails. Data that is not an image
        // makes decodeStream return null, and that null is passed on.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "image not loaded " + url, e);
            return null;
        }
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String[] getParams() {
        return params;
    }

    /**
     * param3 split on ",": "invite" first marks an invite, then group and subgroup.
     */
    public String[] getParam3List() {
        // For example, "invite,a,b" gives {"invite","a","b"}. A missing param3 gives an empty
        // array, never null.
        return params[3] == null ? new String[0] : params[3].split(",");
    }

    public String getPhylumTracking() {
        return phylumTracking;
    }

    public String getCustomTypeValue() {
        return customTypeValue;
    }

    public boolean IsBroadcastNotif(int type) {
        // Checks the passed type, not the parsed one, against 6 through 11 inclusive.
        return type >= gold.PUSH_NOTIF_GAMEPLAY_TURN && type <= gold.PUSH_NOTIF_GAMEPLAYSELF_PACK;
    }

    public boolean IsBigPictureStyle() {
        return "big_picture".equals(style);
    }

    public boolean IsBigTextStyle() {
        return "big_text".equals(style);
    }

    public boolean IsABWinNotification() {
        return abWin;
    }

    public boolean IsPokerWinNotification() {
        return pokerWin;
    }

    public String getSmallButtonValue() {
        return smallButtonValue;
    }

    public String getLargeButtonValue() {
        return largeButtonValue;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The bitmap scaled to size x size and cut to a circle; null stays null.
     */
    public Bitmap getCroppedBitmap(Bitmap source, int size) {
        if (source == null) {
            return null;
        }
        // Scaling happens first, so the circle below always fits the output exactly, whatever the
        // source's size or aspect.
        Bitmap scaled = Bitmap.createScaledBitmap(source, size, size, true);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The centre and radius are both half of size, e.g. size 128 gives a circle at (64,64)
        // with radius 64 that touches all four edges.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the image's pixels only where the circle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        return output;
    }

    public PendingIntent getPendinIntent() {
        return pendingIntent;
    }

    public PendingIntent getPendingSwitchIntent() {
        return pendingSwitchIntent;
    }

    public PendingIntent getPendingLeaveIntent() {
        return pendingLeaveIntent;
    }
}
