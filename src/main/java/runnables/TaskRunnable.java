/*
 * Waits up to ten seconds for the download thread to end, with interruption ignored. It then
 * clears the stored update state and its files, cancels notification 7301, leaves the foreground
 * and stops the service. A null thread skips the wait.
 */
package runnables;

import android.app.Service;

import app.updater.UpdateStateStore;

import com.eltanix.gamify_ias.updater.UpdateDownloadService;

import notification.NotificationPoster;

/** Ends a cancelled download: waits for its thread, resets the state and stops the service. */
public final class TaskRunnable implements Runnable {
    public final int id;
    public final UpdateDownloadService service;
    public final Thread thread;

    public TaskRunnable(int id, UpdateDownloadService service, Thread thread) {
        this.id = id;
        this.service = service;
        this.thread = thread;
    }

    @Override
    public void run() {
        try {
            // The join is bounded, so the reset still runs, after ten seconds, even if the thread
            // is still alive.
            if (thread != null) thread.join(10_000L);
        } catch (InterruptedException ignored) {
        }
        UpdateStateStore.reset(service);
        new NotificationPoster(service).cancel(7301, null);
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }
}
