/*
 * Coordinates with UpdateDownloadService through its public fields. stopRequested ends the run at
 * each checkpoint, recheckRequested turns an I/O error into a retry, and downloader holds the
 * active Downloader only while a download is in flight. Each stage is published through
 * publishStatus, and every reported failure passes through fail.
 */
package workers;

import app.update.tasks.StatusUpdateLambda;
import app.updater.UpdateStateStore;

import appupdate.UpdateNotifications;

import com.eltanix.gamify_ias.updater.UpdateDownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

import updater.Downloader;

import utils.NetworkUtils;

/**
 * The download thread: waits for a usable network, downloads, checks the SHA-256 and hands the
 * APK to evaluateAndFinishDownload. A pause or cancel ends it quietly; a recheck or a lost network
 * starts over from the network wait.
 */
public final class DownloadRunnable implements Runnable {
    public final int id;
    public final UpdateDownloadService service;

    public DownloadRunnable(int id, UpdateDownloadService service) {
        this.id = id;
        this.service = service;
    }

    @Override
    public void run() {
        boolean settled = false;
        try {
            File partial = null;
            while (partial == null) {
                if (service.stopRequested) return;
                // Cleared before each attempt, so only a recheck raised during this attempt makes
                // an IOException retry instead of fail.
                service.recheckRequested = false;
                if (!NetworkUtils.isConnected(service, wifiOnly())) {
                    service.publishStatus("waiting_network");
                    // A false result from waitForNetwork ends the thread quietly; true loops back
                    // to check the network again.
                    if (!service.waitForNetwork()) return;
                    continue;
                }
                service.publishStatus("downloading");
                Downloader downloader = new Downloader(service);
                service.downloader = downloader;
                try {
                    partial = downloader.download(UpdateStateStore.INSTANCE.read(service));
                } catch (IOException e) {
                    if (service.stopRequested) return;
                    if (e instanceof Downloader.HttpError) {
                        // An HTTP status gets its own code, so status 404 becomes "http_404", and
                        // it is never retried.
                        fail("http_" + ((Downloader.HttpError) e).status, e.getMessage());
                        return;
                    }
                    // Other I/O errors retry only when a recheck was asked for or the network is
                    // gone; with the network still up they fail.
                    if (service.recheckRequested || !NetworkUtils.isConnected(service, wifiOnly())) continue;
                    fail("download_failed", "The download failed: " + e.getMessage());
                    return;
                } finally {
                    service.downloader = null;
                }
            }
            if (service.stopRequested) return;
            service.publishStatus("verifying");
            JSONObject state = UpdateStateStore.INSTANCE.read(service);
            String sha256 = sha256(partial);
            String expected = state.optString("sha256");
            // An empty expected hash skips verification, and the comparison ignores case.
            if (!expected.isEmpty() && !expected.equalsIgnoreCase(sha256)) {
                partial.delete();
                fail("checksum_mismatch", "The downloaded file is damaged (its checksum does not match). Tap retry to download it again.");
                return;
            }
            // The APK goes next to the partial file under the state's fileName, or under
            // update.apk when none is set.
            File apk = new File(partial.getParentFile(), state.optString("fileName", "update.apk"));
            if (!UpdateNotifications.moveReplacing(partial, apk)) {
                fail("io_error", "The downloaded file could not be saved.");
                return;
            }
            // From here the result is set (ready or failed), as in fail() below.
            settled = service.stopRequested = true;
            service.evaluateAndFinishDownload(apk, sha256);
        } catch (Exception e) {
            // A pause or cancel sets stopRequested without settled, so its exception is swallowed.
            // Once settled, an exception from evaluateAndFinishDownload is still reported even
            // though stopRequested is true.
            if (settled || !service.stopRequested) fail("download_failed", "The download failed: " + e.getMessage());
        }
    }

    /**
     * Like a pause, the result set here tells onDestroy that nothing is left to interrupt: the
     * service may be destroyed while this thread is still on its way out.
     */
    private void fail(String code, String message) {
        // The flag is set before reportFailure, so an exception it throws inside run's try is not
        // reported a second time by the catch.
        service.stopRequested = true;
        service.reportFailure(code, message);
    }

    private boolean wifiOnly() {
        // Read from the stored state on every call, so a changed setting takes effect at the next
        // network check.
        return UpdateStateStore.INSTANCE.read(service).optBoolean("wifiOnly");
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        StatusUpdateLambda hex = new StatusUpdateLambda(2);
        StringBuilder text = new StringBuilder();
        // Each digest byte becomes two hex digits (10 gives "0a"), so the result is 64 characters
        // long.
        for (byte b : digest.digest()) text.append(hex.invoke(b));
        return text.toString();
    }
}
