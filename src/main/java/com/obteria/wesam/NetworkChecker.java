/*
 * Keeps one static application context and asks ConnectivityManager for the active network afresh
 * on every call.
 */
package com.obteria.wesam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    /** Hands over the context that {@link #isConnected()} asks ConnectivityManager through. */
    static void setContext(Context context) {
        // Only the application context is kept, so a static field never holds on to the activity
        // or service that passed it in.
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isConnected() {
        // The answer is false before setContext has been called, and also when there is no
        // connectivity service or no active network.
        if (context == null) return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
