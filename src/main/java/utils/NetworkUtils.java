package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Whether there is a default (active) network, and with unmeteredOnly whether it is unmetered.
     * A default network always carries the internet capability, so it is not asked for.
     */
    public static boolean isConnected(Context context, boolean unmeteredOnly) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) return false;
        return !unmeteredOnly || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
}
