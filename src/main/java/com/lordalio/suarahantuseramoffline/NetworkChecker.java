package com.lordalio.suarahantuseramoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected to a network. It is called without a Context, so the
 * application context is handed to it once by init.
 */
public class NetworkChecker {
    private static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
