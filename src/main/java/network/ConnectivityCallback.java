/*
 * Releases wakeSignal on the download service each time a network becomes available or its
 * capabilities change, so whatever waits on that signal is woken to check the network again.
 */
package network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.eltanix.gamify_ias.updater.UpdateDownloadService;

/** Wakes the download service's network wait whenever a network comes up or changes. */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final int id;
    public final UpdateDownloadService service;

    public ConnectivityCallback(int id, UpdateDownloadService service) {
        this.id = id;
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.wakeSignal.release();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Capability changes on an existing network, such as becoming unmetered, also wake it, and
        // not only new networks.
        service.wakeSignal.release();
    }
}
