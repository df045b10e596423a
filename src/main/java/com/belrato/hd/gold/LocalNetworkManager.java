/*
 * Static helpers that report Wi-Fi and hotspot state, the device's local IP address and the
 * network name. They reach system services through the application context of
 * gold._staticInstance. Every method catches all exceptions, logs them and returns a fallback
 * (false, "", "NOT FOUND"), so callers never see a throw, even when that instance is unset. The
 * address and name lookups prefer a connected Wi-Fi network and fall back to hotspot mode. Hotspot
 * mode is detected through reflection on WifiManager methods absent from its public API.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;

public class LocalNetworkManager {
    public static boolean isWifiConnected(){
        try {
            final ConnectivityManager connManager = (ConnectivityManager) gold._staticInstance.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // If no Wi-Fi NetworkInfo is returned, the resulting exception is caught and false is
            // returned.
            final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi.isConnected();
        }catch (Exception e){
            Log.e("LocalNetworkManager", "Is wifi connected is failed");
        }
        return false;
    }

    public static String getWifiIPDetails() {
        try {
            WifiManager wifiManager = (WifiManager) gold._staticInstance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(isWifiConnected()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                // The address arrives as a packed int and is turned into dotted text by
                // convertBytesToAddress.
                return convertBytesToAddress(ipAddress);
            } else if(isHotSpotOn()) {
                // In hotspot mode the connection info has no client address, so network interfaces
                // are scanned instead.
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Only interfaces that are up and have a hardware address are scanned for an
                    // address.
                    if (intf.getHardwareAddress() == null) {
                        continue;
                    }
                    if (intf.isUp() ) {
                        for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
                            final String hotspotIpMatch = "(192\\.168\\.|169\\.254\\.|10\\.|172\\.).*";
                            if (interfaceAddress.getAddress().getHostAddress().matches(hotspotIpMatch)) {
                                return interfaceAddress.getAddress().getHostAddress();
                            }
                        }
                    }
                }
            } else {
                Log.e("LocalNetworkManager", "Wifi is not connected yet");
            }
        } catch (Exception e) {
            Log.e("LocalNetworkManager", "Unable to find out WIFI details");
        }
        return "";
    }

    public static boolean isWifiEnabled(){
        try {
            WifiManager wifiManager = (WifiManager) gold._staticInstance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        } catch (Exception e) {
            Log.e("LocalNetworkManager", "Not able to find out the wifi enabled");
        }
        return false;
    }

    public static String getWifiSSIDName() {
        try{
            WifiManager wifiManager = (WifiManager) gold._staticInstance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(isWifiConnected()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return wifiInfo.getSSID();
            } else if(isHotSpotOn()){
                // The call goes through reflection because this method is not in the public
                // WifiManager API. If it is missing or refused, the exception path returns "NOT
                // FOUND".
                Method method = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                method.setAccessible(true);
                WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
                return config.SSID;
            }
            // Reached when Wi-Fi is neither connected nor serving as a hotspot.
            return "NOT CONNECTED";
        } catch (Exception e) {
            Log.e("LocalNetworkManager", "Exception in finding hotspot Name");
        }
        return "NOT FOUND";
    }

    public static boolean isHotSpotOn() {
        try {
            WifiManager wifiManager = (WifiManager) gold._staticInstance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            // Any reflection failure, including a missing method, ends in the catch and yields
            // false.
            return (Boolean)method.invoke(wifiManager);
        } catch (Exception e) {
            Log.e("LocalNetworkManager", "Unable to check the hotspot on or not");
        }
        return false;
    }

    public static String convertBytesToAddress(int ipAddress){
        try {
            InetAddress inetAddress = InetAddress.getByAddress(
                    BigInteger.valueOf(java.nio.ByteOrder.nativeOrder().equals(java.nio.ByteOrder.LITTLE_ENDIAN) ?
                            Integer.reverseBytes(ipAddress) : ipAddress).toByteArray());
            return inetAddress.getHostAddress();
        } catch(UnknownHostException ex) {
            Log.e("LocalNetworkManager", "Unable to get host address as Unknown host exception.");
        } catch(Exception e){
            Log.e("LocalNetworkManager", "Unable to get host address.");
        }
        return "";
    }
}
