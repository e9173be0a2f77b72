/*
 * Reads facts about the app and the device through static lookups that favour a fallback over an
 * exception. The phone-state, Wi-Fi and network lookups catch SecurityException when a permission
 * is missing. Package lookups go through getPackageInfo, and both network getters share
 * getActiveNetworkInfo. Most getters turn a missing value into "", 0 or -1.
 */
package com.bradalin.inspire.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Facts about the app and the phone for the phone profile and the events.
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Only an unreadable package gives ""; a null versionName is passed through unchanged.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Returns 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static String getPhoneId(Context context) {
        // Unlike the other getters this one has no null fallback, so the setting's value is
        // returned as it is.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImei(Context context) {
        // Reading the device id needs READ_PHONE_STATE; without it the platform throws
        // SecurityException, which becomes an empty string here.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return orEmpty(tm.getDeviceId());
        } catch (SecurityException e) {
            Log.v(TAG, "No READ_PHONE_STATE permission for the IMEI");
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return orEmpty(tm.getSubscriberId());
        } catch (SecurityException e) {
            Log.v(TAG, "No READ_PHONE_STATE permission for the IMSI");
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo can return null, so the result is checked before the address is
            // read.
            WifiInfo info = wm.getConnectionInfo();
            return info == null ? "" : orEmpty(info.getMacAddress());
        } catch (SecurityException e) {
            Log.v(TAG, "No ACCESS_WIFI_STATE permission for the MAC address");
            return "";
        }
    }

    public static int getCurrentNetType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // -1 means no active network, or no permission to ask for one. Otherwise the result is the
        // platform's network type constant, such as the Wi-Fi type.
        return info == null ? -1 : info.getType();
    }

    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? "" : orEmpty(info.getTypeName());
    }

    /**
     * Returns null both when nothing is connected and when ACCESS_NETWORK_STATE is missing, so
     * callers can't tell these two cases apart.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            Log.v(TAG, "No ACCESS_NETWORK_STATE permission for the network type");
            return null;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags of 0 ask only for the basic fields, which is enough for versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't read the package info of " + context.getPackageName(), e);
            return null;
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
