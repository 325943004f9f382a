/*
 * Opens a full-install session for this app's package, copies the APK file in as base.apk, and
 * commits it with a broadcast PendingIntent. The outcome arrives later at InstallResultReceiver,
 * so success here only means "started". Any exception abandons the session, stores the message
 * through PausedStatusLambda with listeners notified, and rejects the promise. Both answers are
 * posted through plugin.handler rather than given on the thread that runs this.
 */
package install;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.update.tasks.PausedStatusLambda;
import app.updater.UpdateStateStore;
import app.updater.UpdaterPlugin;

import com.eltanix.gamify_ias.updater.InstallResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import x7.i_2;

/**
 * Streams the APK into a PackageInstaller session for this package and commits it; the result
 * goes to InstallResultReceiver. The promise is answered on the main thread.
 */
public final class InstallRunnable implements Runnable {
    public final UpdaterPlugin plugin;
    public final File apk;
    public final i_2 promise;
    public final int id;

    public InstallRunnable(UpdaterPlugin plugin, File apk, i_2 promise, int id) {
        this.plugin = plugin;
        this.apk = apk;
        this.promise = promise;
        this.id = id;
    }

    @Override
    public void run() {
        Context context = plugin.context;
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            session = installer.openSession(installer.createSession(params));
            // Passing the full length declares the size up front; fsync before the streams close
            // makes sure the bytes are written before commit.
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                in.transferTo(out);
                session.fsync(out);
            }
            Intent result = new Intent(context, InstallResultReceiver.class);
            // The installer fills in the status extras, so the intent must stay mutable.
            PendingIntent sender = PendingIntent.getBroadcast(context, 9, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // FLAG_UPDATE_CURRENT lets an existing pending intent with the same request code take
            // this intent's extras.
            session.commit(sender.getIntentSender());
            session.close();
            plugin.handler.post(() -> promise.success(Collections.singletonMap("result", "started")));
        } catch (Exception e) {
            // session stays null if createSession or openSession threw, so there is nothing to
            // abandon.
            if (session != null) session.abandon();
            // An exception with no message is reported by its class name, for example
            // "NullPointerException".
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            UpdateStateStore.INSTANCE.update(context, true, new PausedStatusLambda(message, 4));
            plugin.handler.post(() -> promise.error("updater", message, null));
        }
    }
}
