/*
 * Tells whether the device's active network is available or connected, using ConnectivityManager;
 * init must store a context before either query runs.
 */
package com.garvevik.cougar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device's connectivity says. {@link #init} must be called first with the application context.
 */
final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context appContext) {
        NetworkUtils.appContext = appContext;
    }

    static boolean isAvailable() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    static boolean isConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // Before init, appContext is null and this call throws; with no active network the manager
        // returns null, which both queries report as false.
        final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
