/*
 * Answers whether the device has a connected active network, using an application Context stored
 * once by init.
 */
package com.dorretec.badliar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    private static Context applicationContext;

    private NetworkUtils()
    {
    }

    /**
     * AudioCacheService hands over its application Context in onCreate.
     */
    static void init(Context context)
    {
        // Keeps the application Context rather than the caller's, so the static field holds no
        // service or activity.
        applicationContext = context.getApplicationContext();
    }

    /**
     * Whether the active network is connected. False before init.
     */
    public static boolean isNetworkAvailable()
    {
        if (applicationContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as unavailable.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
