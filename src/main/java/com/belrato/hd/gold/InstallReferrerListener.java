/*
 * Reads campaign attribution (referrer_id, utm_* and pid) from two sources: the Play Install
 * Referrer result and a Firebase pending dynamic link. It stores that attribution in the
 * Cocos2dxPrefsFile shared preferences and reports it through StatsController. One object serves
 * as the referrer client's state listener and as the dynamic-link success listener. Both callbacks
 * reach the context through a weak reference and do nothing once it has been collected. Both apply
 * the same clubs-invite rule: a new invite link is stored and marked unconsumed.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;

class InstallReferrerListener implements InstallReferrerStateListener, OnSuccessListener<PendingDynamicLinkData> {

    /**
     * Client whose setup result arrives in onInstallReferrerSetupFinished; it is read there and
     * then closed.
     */
    private final InstallReferrerClient referrerClient;
    /**
     * Held weakly so a pending callback does not keep the context alive.
     */
    private final WeakReference<Context> contextWeakRef;

    InstallReferrerListener(InstallReferrerClient referrerClient, WeakReference<Context> contextWeakRef) {
        this.referrerClient = referrerClient;
        this.contextWeakRef = contextWeakRef;
    }

    /**
     * Splits a query-style string on "&" and then "=", keeping only tokens with exactly two parts.
     * For example, "utm_source=clubs&pid=7&flag&x=a=b" gives {utm_source=clubs, pid=7}. "flag" and
     * "x=a=b" are dropped, and "k=" splits to one part and is dropped too. Values are not
     * URL-decoded, and a repeated key keeps its last value.
     */
    private HashMap<String, String> parseReferrerInfo(String referrerInfo){
        HashMap<String, String> info = new HashMap<>();
        String[] tokens = referrerInfo.split("&");
        for(String token : tokens){
            String[] kv = token.split("=");
            if(kv.length == 2){
                info.put(kv[0], kv[1]);
            }
        }
        return info;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Context context = this.contextWeakRef.get();
        if(context == null){
            return;
        }
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    // getInstallReferrer can throw RemoteException, which is caught below and only
                    // logged.
                    ReferrerDetails response = this.referrerClient.getInstallReferrer();
                    String referrerUrl = response.getInstallReferrer();
                    String referrerId="";
                    String utmCampaign ="";
                    String utmTerm = "";
                    String utmContent = "";
                    String pid = "";
                    String utmSource = "";

                    Log.d("content_share","on install refUrl : " + referrerUrl);
                    HashMap<String, String> info = parseReferrerInfo(referrerUrl);

                    // These lookups replace the empty defaults above; any key missing from the
                    // referrer string becomes null. A null is logged as "null" and is passed on as
                    // is to the stats call and the preference editor.
                    referrerId = info.get("referrer_id");
                    utmContent = info.get("utm_content");
                    utmTerm = info.get("utm_term");
                    utmCampaign = info.get("utm_campaign");
                    pid = info.get("pid");
                    utmSource = info.get("utm_source");

                    SharedPreferences prefs_obj = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs_obj.edit();
                    // An empty or "0" referral code skips every write, including the clubs-invite
                    // check. The apply below then commits nothing.
                    if(referrerId!= null && !referrerId.isEmpty() && !referrerId.equals("0")) {
                        Log.d("content_share","[on install] rcode : " + referrerId + ", utm_campaign : " + utmCampaign + ", utm_term : " + utmTerm + ", utm_content : " + utmContent + ", pid : " + pid);

                        boolean isAppFreshInstall = prefs_obj.getBoolean("mf:t:ref_fresh_install", false);
                        String prevPid = prefs_obj.getString("mf:t:ref_pid", "");


                        // Attribution is recorded only once: it needs the fresh-install flag unset
                        // and no stored pid. Setting the flag below keeps later deliveries from
                        // overwriting the stored campaign or resending the install stat.
                        if(isAppFreshInstall == false && (prevPid == null || prevPid.isEmpty())) {
                            Log.d("content_share","fresh install, putting data in shared pref");
                            StatsController.sharedController().sendCounterStats(context, "debug", 1, "install", pid, utmCampaign, utmContent, utmTerm);
                            editor.putString("mf:t:ref_pid", pid );
                            editor.putString("mf:t:ref_campaign", utmCampaign );
                            editor.putString("mf:t:ref_content", utmContent );
                            editor.putString("mf:t:ref_term", utmTerm );
                            editor.putString("mf:t:referral_code", referrerId);
                            editor.putBoolean("mf:t:ref_fresh_install", true);
                        }
                        // Both values are compared case-insensitively. The link is stored and its
                        // consumed flag reset only when it differs from the stored one, so a
                        // repeated delivery of the same invite keeps an existing consumed state.
                        if("clubs".equalsIgnoreCase(utmSource)&&"clubs_invite_campaign".equalsIgnoreCase(utmCampaign)){
                            String prevInviteLink = prefs_obj.getString("mf:t:clubs_invite_link", "");
                            if( !TextUtils.equals(prevInviteLink, utmContent)){
                                editor.putString("mf:t:clubs_invite_link", utmContent);
                                editor.putBoolean("mf:t:clubs_invite_link_consumed", false);
                            }
                        }

                    }
                    // Commits all staged edits together, asynchronously.
                    editor.apply();
                }
                catch (RemoteException e){
                    String err = e.getMessage();
                    // getMessage can be null, so a fixed text is logged in that case.
                    Log.e("InstallReferrerListener", err==null?"e.getMessage is null":e.getMessage());
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Log.d("content_share", "install_FEATURE_NOT_SUPPORTED");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.d("content_share", "install_SERVICE_UNAVAILABLE");
                break;
        }
        // Runs after every handled response code, so the referrer is read at most once per
        // connection.
        this.referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Only logs; no reconnection is attempted.
        Log.d("content_share", "install_SERVICE_DISCONNECTED");
    }

    @Override
    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
        Context context = this.contextWeakRef.get();
        if(context == null){
            return;
        }
        String referrerId="";
        String utmCampaign= "";
        String utmTerm = "";
        String utmContent = "";
        String pid = "";
        String utmSource = "";

        // A null result or a result without a link leaves referrerId empty, so the stats and
        // referral code below are skipped.
        if (pendingDynamicLinkData != null && pendingDynamicLinkData.getLink() != null) {
            Uri deepLink = pendingDynamicLinkData.getLink();
            // getQueryParameter decodes the value and returns null when the parameter is absent.
            referrerId = deepLink.getQueryParameter("referrer_id");
            utmCampaign = deepLink.getQueryParameter("utm_campaign");
            utmTerm = deepLink.getQueryParameter("utm_term");
            utmContent = deepLink.getQueryParameter("utm_content");
            pid = deepLink.getQueryParameter("pid");
            utmSource = deepLink.getQueryParameter("utm_source");
        }
        // Unlike the install path, "0" is accepted here. There is no first-install guard, so each
        // link sends both stats and rewrites the referral code.
        if(referrerId!= null && !referrerId.isEmpty()) {
            Log.d("content_share","[on DL receive] rcode : " + referrerId + ", utm_campaign : " + utmCampaign + ", utm_term : " + utmTerm + ", utm_content : " + utmContent + ", pid : " + pid);
            StatsController.sharedController().sendCounterStats(context, "debug", 1, "reopen", pid, utmCampaign, utmContent, utmTerm);
            StatsController.sharedController().sendCounterStats(context, "referral", 1, "reopen", pid, utmCampaign, utmContent, utmTerm);
            Cocos2dxHelper.setStringForKey("mf:t:referral_code", referrerId);
        }

        // Unlike the install path, this check does not depend on a referral code being present.
        if("clubs".equalsIgnoreCase(utmSource)&&"clubs_invite_campaign".equalsIgnoreCase(utmCampaign)) {
            SharedPreferences prefs_obj = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            String prevInviteLink = prefs_obj.getString("mf:t:clubs_invite_link", "");
            if (!TextUtils.equals(prevInviteLink, utmContent)) {
                SharedPreferences.Editor editor = prefs_obj.edit();
                editor.putString("mf:t:clubs_invite_link", utmContent);
                editor.putBoolean("mf:t:clubs_invite_link_consumed", false);
                editor.apply();
            }
        }
    }
}
