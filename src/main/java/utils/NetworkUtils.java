/*
 * Checks connectivity through ConnectivityManager: the active network must report internet
 * capability, and, when unmetered is required, NOT_METERED as well.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether the active network reaches the internet, and with unmeteredOnly is unmetered. */
    public static boolean isConnected(Context context, boolean unmeteredOnly) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // A missing manager, no active network or no capabilities all end with caps == null, which
        // returns false.
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
        return !unmeteredOnly || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
}
