package com.belvetra.musicayletras.baruwe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks. init must be called first (AudioCacheService and the base activity do it
 * in onCreate); only the application context is kept.
 */
final class ConnectivityUtil {
    private static Context context;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        ConnectivityUtil.context = context.getApplicationContext();
    }

    static boolean isConnected() {
        NetworkInfo info = ConnectivityUtil.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = ConnectivityUtil.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) ConnectivityUtil.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
