/*
 * Answers connection questions from the active NetworkInfo, read afresh on each call; a missing
 * ConnectivityManager or no active network counts as not connected.
 */
package heise.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the active network, from the ConnectivityManager.
 */
public class NetworkStatus {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean hasDataConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The connection must be up; an active Wi-Fi network alone is not enough.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Every connected network except mobile 2G (GPRS, EDGE, CDMA, 1xRTT, iDEN) counts as fast.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected non-mobile network, such as Wi-Fi, counts as fast without further checks.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Subtypes not listed, including unknown ones, count as fast: LTE returns true, EDGE
        // false.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }
}
