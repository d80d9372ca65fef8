/*
 * Answers connectivity questions from the ConnectivityManager that the given context supplies,
 * fetching it afresh on each call.
 */
package com.fendario.android.lib.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks through the ConnectivityManager.
 */
public class NetworkInfoUtils {

    public static boolean isNetworkConnectivityAvailable(Context context) {
        // getActiveNetworkInfo gives null when no network is active, and that counts as not
        // connected.
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWiFiAvailable(Context context) {
        // Checks the Wi-Fi network whether or not it is the active one; a device without Wi-Fi
        // gives null info and so false.
        NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether the active network is roaming, or null when there is no active network.
     */
    public static Boolean isRoaming(Context context) {
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        // Callers that unbox the result must check for null first, or they get a
        // NullPointerException when offline.
        return networkInfo == null ? null : Boolean.valueOf(networkInfo.isRoaming());
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
