/*
 * Wraps Context.bindService and unbindService so that each ordinary ServiceConnection is recorded
 * in a concurrent map while it is bound, while d0_2 connections pass straight through and are
 * never recorded. getInstance lazily creates one shared tracker, using double-checked locking on a
 * static lock. bind refuses explicit intents whose target package is stopped, records the
 * connection before binding, and drops the record if binding throws or returns false. unbind looks
 * up the recorded connection, unbinds it and removes the entry even if unbinding fails.
 */
package app.connection;

import appupdate.c_2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import u4.d0_2;

public final class ConnectionTracker {
    /**
     * Volatile so that a thread seeing a non-null value also sees a fully built tracker, which
     * double-checked locking depends on.
     */
    public static volatile ConnectionTracker instance;
    public static final Object lock = new Object();
    /**
     * Each key maps to itself; an entry lives from a successful bind until unbind, or until the
     * bind fails.
     */
    public final ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();
    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                // The second check inside the lock stops two threads that both passed the first
                // check from creating two trackers.
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        ConnectionTracker tracker = instance;
        Objects.requireNonNull(tracker);
        return tracker;
    }
    public void unbind(Context context, ServiceConnection serviceConnection) {
        // Unrecorded or d0_2 connections are unbound directly, and the three listed exceptions are
        // ignored, so a repeated unbind of the same connection does not throw.
        if ((serviceConnection instanceof d0_2) || !connections.containsKey(serviceConnection)) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused) {
            }
            return;
        }
        try {
            ServiceConnection tracked = connections.get(serviceConnection);
            try {
                context.unbindService(tracked);
            } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused2) {
            }
        } finally {
            // Removal sits in finally so the entry is dropped even when unbinding throws an
            // exception not caught above.
            connections.remove(serviceConnection);
        }
    }
    public boolean bind(Context context, String str, Intent intent, ServiceConnection serviceConnection, int i, Executor executor) {
        boolean bound;
        ComponentName component = intent.getComponent();
        // Only explicit intents that name a component get the stopped-package check; implicit
        // intents skip it, and an unknown package also falls through to binding.
        if (component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            try {
                // 2097152 is ApplicationInfo.FLAG_STOPPED
                if ((c_2.a(context).a.getPackageManager().getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        if (!(serviceConnection instanceof d0_2)) {
            // putIfAbsent returns any earlier value; the warning fires only when an equal but
            // different object is already stored, not when the same object is bound again.
            ServiceConnection tracked = connections.putIfAbsent(serviceConnection, serviceConnection);
            if (tracked != null && serviceConnection != tracked) {
                Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", serviceConnection, str, intent.getAction()));
            }
            try {
                // The executor overload is used only on API 29 and above with a non-null executor;
                // otherwise the flag-only overload is called.
                if (Build.VERSION.SDK_INT >= 29 && executor != null) {
                    bound = context.bindService(intent, i, executor, serviceConnection);
                } else {
                    bound = context.bindService(intent, serviceConnection, i);
                }
            } catch (Throwable e) {
                // The two-argument remove deletes the entry only if it still maps to this object,
                // and the exception is rethrown unchanged.
                connections.remove(serviceConnection, serviceConnection);
                throw e;
            }
            if (!bound) {
                connections.remove(serviceConnection, serviceConnection);
            }
        } else if (Build.VERSION.SDK_INT < 29 || executor == null) {
            bound = context.bindService(intent, serviceConnection, i);
        } else {
            bound = context.bindService(intent, i, executor, serviceConnection);
        }
        return bound;
    }
}
