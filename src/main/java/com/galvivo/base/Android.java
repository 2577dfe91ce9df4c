/*
 * Static reads of device, network and locale facts, each a direct call into an Android system
 * service or Google Play services. Nothing is cached, so each call asks again. Most methods take
 * the Context to use, while getAdvertisingId reads the one that Configuration holds.
 */
package com.galvivo.base;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvivo.Configuration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

/**
 * Device and locale values that the SDK sends to its servers.
 */
public class Android {
    public static String getPackageName(Context context) { return context.getPackageName(); }
    public static String getLanguage() { return Locale.getDefault().getLanguage(); }
    public static String getCountry() { return Locale.getDefault().getCountry(); }
    public static String getDeviceModel() { return Build.MODEL; }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The first three digits of the network operator (MCC and MNC), or "" when there is none.
     */
    public static String getMobileCountryCode(Context context) {
        // Example: an operator "12345" gives "123"; a null, empty or two-character operator gives
        // "".
        String operator = getTelephonyManager(context).getNetworkOperator();
        return (operator != null && operator.length() >= 3) ? operator.substring(0, 3) : "";
    }

    public static String getNetworkCountryIso(Context context) {
        return getTelephonyManager(context).getNetworkCountryIso();
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * The IMEI, or null when the app may not read it.
     */
    public static String getDeviceID(Context context) {
        try {
            // Only SecurityException is caught, so a missing READ_PHONE_STATE permission gives
            // null; any other failure still propagates to the caller.
            return getTelephonyManager(context).getDeviceId();
        }
        catch (SecurityException e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Google's advertising id, or null when Google Play services can't give it.
     */
    public static String getAdvertisingId() {
        try {
            // Any exception, including the one getAdvertisingIdInfo throws when called on the main
            // thread, is logged and turned into null.
            return AdvertisingIdClient.getAdvertisingIdInfo(Configuration.getContext()).getId();
        }
        catch (Exception e) {
            Logger.w("getAdvertisingId : " + e);
            return null;
        }
    }
}
