/*
 * Builds a string of name:value device identifiers ending in semicolons on the calling thread,
 * covering GSF id, IMEI, IMSI, Wi-Fi SSID with BSSID, and an emulator flag. A background thread
 * then adds the advertising id and passes the result to gold.updateIdentifiers. Identifiers that
 * come back null or empty are left out. IMEI and IMSI are read only when READ_PHONE_STATE is
 * granted.
 */
package com.belrato.hd.gold;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import github.nisrulz.easydeviceinfo.base.EasyConfigMod;
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod;
import github.nisrulz.easydeviceinfo.base.EasyIdMod;
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod;
import github.nisrulz.easydeviceinfo.base.EasySimMod;

import java.io.IOException;

public class IdentifierHelper {
    /**
     * ID_VAL_SEP separates a name from its value, and ID_SEP below ends each entry. Values are
     * inserted as they are, so a value containing either character changes how the string splits.
     */
    private static final String ID_VAL_SEP=":";
    private static final String ID_SEP=";";

    private static String getGSFID(Context context){
        EasyIdMod easyIdentifier = new EasyIdMod(context);
        return easyIdentifier.getGSFID();
    }

    private static String getIMEI(Context context){
        EasyDeviceMod easyDevice = new EasyDeviceMod(context);
        // Without the permission this returns empty, and trackIdentifiers then leaves the entry
        // out.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            return "";
        }
        return easyDevice.getIMEI();
    }

    private static String getIMSI(Context context){
        EasySimMod easySim = new EasySimMod(context);
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            return "";
        }
        return easySim.getIMSI();
    }

    private static String getWifiSSID(Context context) {
        EasyNetworkMod networkMod = new EasyNetworkMod(context);
        return networkMod.getWifiSSID();
    }

    private static String getWifiBSSID(Context context) {
        EasyNetworkMod networkMod = new EasyNetworkMod(context);
        return networkMod.getWifiBSSID();
    }

    /**
     * True if the library check or any one of the build-property tests matches.
     */
    private static boolean isRunningEmulator(Context context) {
        EasyConfigMod mod = new EasyConfigMod(context);
        return mod.isRunningOnEmulator() ||
                Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static void trackIdentifiers(Context context){
        //add gsf id
        String identifierStr = "";
        String gsfID = getGSFID(context);
        if(gsfID!=null && !gsfID.isEmpty()){
            identifierStr += "gsfID"+ID_VAL_SEP+gsfID+ID_SEP;
        }

        //add imei
        String imeiID = getIMEI(context);
        if(imeiID!=null && !imeiID.isEmpty()){
            identifierStr += "imei"+ID_VAL_SEP+imeiID+ID_SEP;
        }

        //add imsi
        String imsiID = getIMSI(context);
        if(imsiID!=null && !imsiID.isEmpty()){
            identifierStr += "imsi"+ID_VAL_SEP+imsiID+ID_SEP;
        }

        String wifiSSID = getWifiSSID(context);
        String wifiBSSID = getWifiBSSID(context);
        if(wifiSSID!=null && !wifiSSID.isEmpty()){
            // Only the SSID decides whether this entry is written. Its value joins the SSID and
            // BSSID with the value separator, and the BSSID is added even when it is null or
            // empty.
            identifierStr += "wifissid"+ID_VAL_SEP+wifiSSID+ID_VAL_SEP+wifiBSSID+ID_SEP;
        }

        //check for emulators
        boolean isEmulatorRunning = isRunningEmulator(context);
        if(isEmulatorRunning){
            identifierStr += "emulator"+ID_VAL_SEP+"true"+ID_SEP;
        }

        // Copied into a final local so the background thread can capture it.
        final String finalIdentifierStr = identifierStr;
        //we need to pick this adID in a bg thread and it can be async
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adID = "";
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (adInfo != null) {
                        adID = adInfo.getId();
                    }
                }catch (IOException | GooglePlayServicesNotAvailableException e) {
                    Log.d(IdentifierHelper.class.getSimpleName(), "Google Play Services Not Available Exception", e);
                }catch (GooglePlayServicesRepairableException e){
                    Log.d(IdentifierHelper.class.getSimpleName(), "Google Play Services Repairable Exception", e);
                }

                String idToSend = finalIdentifierStr;
                if(adID!=null && !adID.isEmpty()){
                    idToSend += "adID"+ID_VAL_SEP+adID+ID_SEP;
                }
                // Runs on the background thread, not on the thread that called trackIdentifiers.
                gold.updateIdentifiers(idToSend);
            }
        }).start();
    }
}
