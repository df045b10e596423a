/*
 * onCreate sets up the configs, stats, the notification channel, billing, the install referrer and
 * dynamic-link listener, identifier tracking and the Games client, then asks for any missing
 * permissions. The lifecycle callbacks set the static foreground and background flags and forward
 * to the stats controller and the ad mediator. _staticInstance points at the live activity from
 * onCreate until onDestroy. Static entry points use it to reach the UI or GL thread, and the
 * runOnGame wrappers drop their calls while it is null. A purchase runs from startPurchaseFlow
 * through billing's listener to payment validation, and ends in handleResult or
 * finishPurchaseFlow; both also remove the order from pendingPurchase.
 */
package com.belrato.hd.gold;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.belrato.hd.gold.ads.AdMediator;
import com.belrato.inappbilling.util.IabHelper;
import com.belrato.inappbilling.util.IabResult;
import com.belrato.inappbilling.util.Purchase;
import com.facebook.AccessToken;
import com.facebook.share.model.GameRequestContent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity Android launches. It loads the settings, starts stats, creates and joins the app's
 * parts, keeps the lifecycle flags the services read, and bridges calls between Java and the game,
 * whose side runs natively on the GL thread.
 */
public class gold extends Cocos2dxActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        PermissionExplanationDialog.PermissionExplanationDialogListener, OpenPermSettingsDialog.OpenPermSettingsDialogListener {

    private static final String TAG = "gold";
    /**
     * Distinct request codes let the result callbacks tell apart the sign-in resolution, the
     * permission request and billing's purchase screen.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_PERMISSIONS = 9002;
    private static final int RC_PURCHASE = 10001;

    // Push types ("typenew"). Broadcasts are 6 to 11; GUESS_UNLOCK up to MISSING_OUT may be sent at night.
    public static final int PUSH_NOTIF_WIN = 1;
    public static final int PUSH_NOTIF_INVITE = 2;
    public static final int PUSH_NOTIF_INSTALL = 3;
    public static final int PUSH_NOTIF_TWOFRIENDS = 4;
    public static final int PUSH_NOTIF_GLOBAL = 5;
    public static final int PUSH_NOTIF_GAMEPLAY_TURN = 6;
    public static final int PUSH_NOTIF_GAMEPLAY_WIN = 7;
    public static final int PUSH_NOTIF_GAMEPLAYSELF_TURN = 8;
    public static final int PUSH_NOTIF_GAMEPLAYSELF_WIN = 9;
    public static final int PUSH_NOTIF_GAMEPLAYSELF_PACK = 11;
    public static final int PUSH_NOTIF_JOIN_SPECIFIC_TABLE_TYPE = 12;
    public static final int PUSH_NOTIF_CHIPS_GIFT = 13;
    public static final int PUSH_NOTIF_BANK_ROBBERY = 14;
    public static final int PUSH_NOTIF_NEW_PAYER_LAPSER = 15;
    public static final int PUSH_NOTIF_DAILY_BONUS = 16;
    public static final int PUSH_NOTIF_PICTORIAL_PROMO = 17;
    public static final int PUSH_NOTIF_LEADERBOARD = 18;
    public static final int PUSH_NOTIF_THOUSAND_CR = 19;
    public static final int PUSH_NOTIF_LUCKY_CARD = 20;
    public static final int PUSH_NOTIF_PAYTM_RECONCILER = 21;
    public static final int PUSH_NOTIF_GUESS_UNLOCK = 22;
    public static final int PUSH_NOTIF_GUESS_LOCK = 23;
    public static final int PUSH_NOTIF_SEE_RESULTS = 24;
    public static final int PUSH_NOTIF_REWARD_EXPIRE = 25;
    public static final int PUSH_NOTIF_MISSING_OUT = 26;
    public static final int PUSH_NOTIF_VIDEO_AD_REWARD = 27;
    public static final int PUSH_NOTIF_DISABLE_IRSRC_VIDEO_AD = 28;

    public static gold _staticInstance;
    /**
     * These flags are set only by the lifecycle callbacks below. Foreground is true between
     * onResume and onPause; background is true from onStop until the next onResume or onDestroy.
     */
    public static boolean is_app_on_foreground = false;
    public static boolean is_app_on_background = false;
    /**
     * True from the moment startPurchaseFlow is called until billing reports that the purchase
     * flow finished.
     */
    public static boolean is_payment_in_progress = false;
    public static boolean user_leave_game = false;
    /**
     * Holds purchases that handleResult or finishPurchaseFlow have not yet settled. It may stay
     * null, which both removePendingPurchase and processAnyPendingPurchase accept. Its readers and
     * writers are synchronized statics, so they share the class lock.
     */
    public static ArrayList<Purchase> pendingPurchase;
    public IabHelper mHelper;

    private GoogleApiClient mGoogleApiClient;
    private GameServicesHelper gameServicesHelper;

    // Implemented in native code.
    private static native void nativeUpdateIdentifiers(String identifiers);

    private static native void nativeShowChipsGiftPopup(String title, String payLoad, String nativeAdId, String subTitle, String source);

    private static native void nativeShowInvite(String param1, String param2, String param3);

    private static native void nativeShowPaytmOrderStatusPopup(String merchantId, String orderId, String amount, String message);

    private static native void nativeHandleResult(String result, String packageId, String orderId);

    private static native void nativeFinishPurchaseFlow(String packageId, String result, String orderId);

    private static native void nativeTrackPaymentStartTime();

    private static native void nativeOrderProcessing(boolean appload, String packageId, String errorCode);

    public static native String getHash(String pid, String dataString, String signature);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so anything reached during setup that reads _staticInstance, such as
        // AppUtils.getUniqueDeviceId, already finds it set.
        _staticInstance = this;
        // Configs load before stats start, in the same order the background workers use before
        // they touch stats or servers.
        BelratoConfigs.initConfigs(this);
        StatsController.sharedController().onAppCreate(this);
        // Notification channels exist only from API 26. Creating a channel with the same id on
        // every launch is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("DefaultChannelID",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        HttpsURLConnection.setDefaultHostnameVerifier(new TpgHostnameVerifier());
        mHelper = new IabHelper(this);

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        // One listener serves both the install-referrer connection and the dynamic-link lookup for
        // the launch intent. The weak reference keeps the listener from holding the activity
        // alive.
        InstallReferrerListener referrerListener = new InstallReferrerListener(referrerClient, new WeakReference<Context>(this));
        referrerClient.startConnection(referrerListener);
        // Passing the activity makes this an activity-scoped listener, which is removed when the
        // activity stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, referrerListener);
        IdentifierHelper.trackIdentifiers(this);

        // The client is only built here. Within this class, connect() is called only after a
        // sign-in resolution returns RESULT_OK.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .build();
        gameServicesHelper = new GameServicesHelper(mGoogleApiClient, this);
        // Runs last, so the dialog appears only after all setup is done.
        explainMissingPermissions();
    }

    /**
     * Explains the accounts and phone permissions when either is missing: type 2 when only the
     * accounts permission is, 1 otherwise.
     */
    private void explainMissingPermissions() {
        boolean accounts = ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
        boolean phone = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (accounts && phone) {
            return;
        }
        Bundle args = new Bundle();
        // For example, if accounts is missing and phone is granted, the type is 2 and only
        // GET_ACCOUNTS is requested later. If phone is missing, the type is 1, whatever the
        // accounts state.
        args.putInt(PermissionExplanationDialog.EXPLANATION_TYPE_KEY, phone ? 2 : 1);
        PermissionExplanationDialog dialog = new PermissionExplanationDialog();
        dialog.setArguments(args);
        dialog.setDialogListener(this);
        dialog.show(getFragmentManager(), "permission_explanation");
    }

    @Override
    public void onPermissionExplanationRead(int type) {
        // A type 1 request also lists GET_ACCOUNTS when it is already granted; Android reports it
        // as granted without asking.
        String[] permissions = type == 2 ? new String[] {Manifest.permission.GET_ACCOUNTS}
                : new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
        ActivityCompat.requestPermissions(this, permissions, RC_PERMISSIONS);
    }

    /**
     * A granted phone permission hands IMEI and IMSI to the game; one refused for good (Android
     * gives no rationale to show) asks the user to open the app's settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Looks up the phone permission's slot. A type 2 request has no such slot, so its result
        // is ignored here.
        int phone = Arrays.asList(permissions).indexOf(Manifest.permission.READ_PHONE_STATE);
        if (requestCode != RC_PERMISSIONS || phone < 0) {
            return;
        }
        // grantResults lines up with permissions, so the same index gives the phone result.
        if (grantResults[phone] == PackageManager.PERMISSION_GRANTED) {
            IdentifierHelper.trackIdentifiers(this);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            OpenPermSettingsDialog dialog = new OpenPermSettingsDialog();
            dialog.setDialogListener(this);
            dialog.show(getFragmentManager(), "open_perm_settings");
        }
    }

    @Override
    public void onOpenSettingsClicked() {
        // Opens this app's details page in the system settings, where a permission refused for
        // good can still be granted.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    @Override
    public void onCancelled() {
        // the game goes on without the phone permission
    }

    @Override
    protected void onResume() {
        super.onResume();
        is_app_on_foreground = true;
        is_app_on_background = false;
        StatsController.sharedController().onAppResumed(this);
        AdMediator.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        is_app_on_foreground = false;
        StatsController.sharedController().onAppPause(this);
        AdMediator.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stays true until the next onResume or onDestroy clears it.
        is_app_on_background = true;
        StatsController.sharedController().onAppStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdMediator.onDestroy(this);
        StatsController.sharedController().onAppDestroy();
        is_app_on_background = false;
        // Clears the reference only if it still points here. A newer instance may already have
        // replaced it in its own onCreate before this one is destroyed.
        if (_staticInstance == this) {
            _staticInstance = null;
        }
    }

    /**
     * The purchase screen's result goes to billing. A sign-in resolution's result decides the
     * sign-in outcome; every result also goes to the helper's achievements handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing receives every result, whatever its request code, before the sign-in handling
        // below.
        mHelper.handleActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                // A successful resolution only retries the connection; onConnected or
                // onConnectionFailed reports the outcome later.
                mGoogleApiClient.connect();
            } else if (resultCode == RESULT_CANCELED) {
                gameServicesHelper.onSignInCancelled();
            } else if (resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) {
                gameServicesHelper.onSignInFailed();
            } else {
                gameServicesHelper.onSignInUnknownError();
            }
        }
        gameServicesHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        gameServicesHelper.onConnected();
        gameServicesHelper.checkPlayerStats();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        gameServicesHelper.onConnectionSuspended();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The helper handles the app-update case. Otherwise a resolvable failure launches the
        // sign-in screen, whose result comes back under RC_SIGN_IN.
        if (!gameServicesHelper.checkForAppUpdateRequirement(connectionResult) && connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, RC_SIGN_IN);
                // Returns early, so the failure is not reported while the resolution screen is
                // still open.
                return;
            } catch (IntentSender.SendIntentException e) {
                // If the resolution cannot start, execution falls through and the failure is
                // reported.
                Log.w(TAG, "sign-in resolution failed", e);
            }
        }
        gameServicesHelper.onConnectionFailed();
    }

    public static String getStringForKey(Context context, String key, String defaultValue) {
        // Reads the Cocos2d-x preferences file, where the game keeps values such as
        // "mf:t:user_configuration_pid".
        return context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Hands a call to the game on the GL thread; dropped when no activity is running.
     */
    private static void runOnGame(Runnable runnable) {
        // Reads the field once into a local, so onDestroy clearing it between the null check and
        // the call cannot cause a null dereference.
        gold activity = _staticInstance;
        if (activity != null) {
            // Only queues the runnable; the native call happens later on the GL thread, not before
            // this method returns.
            activity.runOnGLThread(runnable);
        }
    }

    public static void updateIdentifiers(final String identifiers) {
        runOnGame(new Runnable() {
            public void run() {
                nativeUpdateIdentifiers(identifiers);
            }
        });
    }

    public static void showChipsGiftPopup(final String title, final String payLoad, final String nativeAdId, final String subTitle, final String source) {
        runOnGame(new Runnable() {
            public void run() {
                nativeShowChipsGiftPopup(title, payLoad, nativeAdId, subTitle, source);
            }
        });
    }

    public static void showInvite(final String param1, final String param2, final String param3) {
        runOnGame(new Runnable() {
            public void run() {
                nativeShowInvite(param1, param2, param3);
            }
        });
    }

    public static void showPaytmOrderStatusPopup(final String merchantId, final String orderId, final String amount, final String message) {
        runOnGame(new Runnable() {
            public void run() {
                nativeShowPaytmOrderStatusPopup(merchantId, orderId, amount, message);
            }
        });
    }

    /**
     * The game gets the validated purchase, which is no longer pending.
     */
    public static void handleResult(final String result, final String packageId, final String orderId) {
        // The order is removed at once on the calling thread, even when no activity exists to pass
        // the result on.
        removePendingPurchase(orderId);
        runOnGame(new Runnable() {
            public void run() {
                nativeHandleResult(result, packageId, orderId);
            }
        });
    }

    /**
     * The game buys sku. Billing's purchase screen answers through onActivityResult; a paid
     * purchase is checked with the payment server, one not paid ends the game's flow.
     */
    public static void startPurchaseFlow(final String sku, final String gullakSecret) {
        final gold activity = _staticInstance;
        // Set on the calling thread before anything is queued, so it is already true while the UI
        // thread launches billing.
        is_payment_in_progress = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.mHelper.launchPurchaseFlow(activity, sku, RC_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        is_payment_in_progress = false;
                        if (result.isSuccess()) {
                            // The pid comes from the game's preferences, and gullakSecret is
                            // passed on unchanged.
                            String pid = getStringForKey(activity, "mf:t:user_configuration_pid", "");
                            PaymentController.getInstance().validatePayment(purchase, pid, false, gullakSecret);
                        } else {
                            // Here the game receives the part of the sku after the first
                            // underscore, e.g. "gold_pack5" gives "pack5". Without an underscore,
                            // indexOf returns -1 and the whole sku is used. The result and order
                            // id are empty.
                            finishPurchaseFlow(sku.substring(sku.indexOf("_") + 1), "", "");
                        }
                    }
                });
            }
        });
    }

    public static void finishPurchaseFlow(final String packageId, final String result, final String orderId) {
        removePendingPurchase(orderId);
        runOnGame(new Runnable() {
            public void run() {
                nativeFinishPurchaseFlow(packageId, result, orderId);
            }
        });
    }

    /**
     * Removes every entry with this order id, not only the first. Iterator.remove avoids a
     * ConcurrentModificationException during the scan.
     */
    private static synchronized void removePendingPurchase(String orderId) {
        if (pendingPurchase == null) {
            return;
        }
        for (Iterator<Purchase> it = pendingPurchase.iterator(); it.hasNext(); ) {
            if (it.next().getOrderId().equals(orderId)) {
                it.remove();
            }
        }
    }

    /**
     * Validates every pending purchase again for the signed-in user.
     */
    public static synchronized void processAnyPendingPurchase() {
        if (pendingPurchase == null || _staticInstance == null) {
            return;
        }
        String pid = getStringForKey(_staticInstance, "mf:t:user_configuration_pid", "");
        // The loop runs over a copy, so pendingPurchase can shrink during it, for example through
        // removePendingPurchase on the same thread, without breaking the iteration.
        for (Purchase purchase : new ArrayList<>(pendingPurchase)) {
            // Retries pass an empty gullakSecret, unlike the original purchase flow.
            PaymentController.getInstance().validatePayment(purchase, pid, false, "");
        }
    }

    public void callNativeTrackPaymentStartTime() {
        // Uses this activity's own runOnGLThread rather than runOnGame, so it does not depend on
        // _staticInstance.
        runOnGLThread(new Runnable() {
            public void run() {
                nativeTrackPaymentStartTime();
            }
        });
    }

    public void callNativeOrderProcessing(final boolean appload, final String packageId, final String errorCode) {
        runOnGLThread(new Runnable() {
            public void run() {
                nativeOrderProcessing(appload, packageId, errorCode);
            }
        });
    }

    /**
     * The game's friend request, in Facebook's web dialog: recipients are comma-separated ids, and
     * none lets the user pick.
     */
    public static void showGameRequest(final String title, final String message, final String recipients) {
        final gold activity = _staticInstance;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                GameRequestContent.Builder content = new GameRequestContent.Builder().setTitle(title).setMessage(message);
                // An empty string leaves the recipients unset. For example, "11,22" becomes the
                // list ["11", "22"].
                if (!recipients.isEmpty()) {
                    content.setRecipients(Arrays.asList(recipients.split(",")));
                }
                new TPGGameRequestDialog(activity).show(content.build());
            }
        });
    }

    public static String getFbAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // When no user is logged in, this returns an empty string rather than null.
        return accessToken == null ? "" : accessToken.getToken();
    }

    /**
     * The advertising id; blocks, so it is called off the main thread. "" when Play services
     * cannot give one.
     */
    public static String getGAID() {
        try {
            // Every exception is caught, so any failure to get the id gives "" to the caller
            // instead of propagating.
            return AdvertisingIdClient.getAdvertisingIdInfo(_staticInstance).getId();
        } catch (Exception e) {
            Log.d(TAG, "no advertising id", e);
            return "";
        }
    }

    /**
     * Shows a local notification (LocalNotificationService); an optionNumber below 0 is left out.
     */
    public static void showLocalNotification(String title, String action, int type, String tracking, int optionNumber) {
        Intent intent = new Intent();
        intent.putExtra("title", title);
        intent.putExtra("action", action);
        intent.putExtra("type", type);
        intent.putExtra("tracking", tracking);
        // For example, -1 leaves the extra out entirely, while 0 is sent as a value.
        if (optionNumber >= 0) {
            intent.putExtra("optionNumber", optionNumber);
        }
        // _staticInstance serves as the context, so this needs a live activity.
        LocalNotificationService.enqueueWork(_staticInstance, intent);
    }
}
