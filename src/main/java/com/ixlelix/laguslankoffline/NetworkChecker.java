package com.ixlelix.laguslankoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers network questions from the application context that the app's start hands it.
 */
final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected; false before init.
     */
    static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * Downloads are allowed on any connected network.
     */
    static boolean isDownloadAllowed() {
        return isConnected();
    }
}
