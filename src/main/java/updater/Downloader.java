/*
 * Probes with a one-byte range request and learns the size from Content-Range. With a size, it
 * splits the file into near-equal ranges and runs one thread per unfinished range, each appending
 * to its own segment file; the calling thread watches them and reports progress, then joins the
 * segments into the target. received is the byte counter shared by all threads, and it includes
 * bytes already on disk. cancel sets a shared flag and disconnects every tracked connection, which
 * makes copy loops and later opens fail.
 */
package updater;

import app.updater.UpdateStateStore;

import appupdate.UpdateNotifications;

import com.eltanix.gamify_ias.updater.UpdateDownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the state's url into "fileName.part" in the update folder. A server that accepts
 * ranges for a known size gets "connections" ranged requests in parallel, each into its own
 * segment file so that a later run resumes from what is complete; any other server one plain GET.
 * Progress goes to the state and the notification about once a second.
 */
public final class Downloader {
    /** An HTTP answer that is not the one asked for. */
    public static final class HttpError extends IOException {
        /**
         * The HTTP status that was received, such as 200 where 206 was expected.
         */
        public final int status;

        public HttpError(int status) {
            super("The server answered HTTP " + status + ".");
            this.status = status;
        }
    }

    public final UpdateDownloadService service;
    /**
     * Every opened connection is kept here so that cancel can disconnect the ones still
     * transferring.
     */
    private final List<HttpURLConnection> connections = new CopyOnWriteArrayList<>();
    private final AtomicLong received = new AtomicLong();
    /**
     * Volatile so that worker threads and the caller of cancel see the change at once.
     */
    private volatile boolean cancelled;

    public Downloader(UpdateDownloadService service) {
        this.service = service;
    }

    /** Stops every transfer; the download then ends with an IOException. */
    public void cancel() {
        // The flag is set before disconnecting, so an open racing with cancel still disconnects
        // its own connection.
        cancelled = true;
        for (HttpURLConnection connection : connections) connection.disconnect();
    }

    /** Returns the complete partial file. */
    public File download(JSONObject state) throws IOException {
        String url = state.optString("url");
        File dir = UpdateStateStore.updateDir(service);
        dir.mkdirs();
        File target = new File(dir, state.optString("fileName", "update.apk") + ".part");
        HttpURLConnection probe = open(url, "bytes=0-0");
        int status = probe.getResponseCode();
        long total = -1;
        String range = probe.getHeaderField("Content-Range");
        // For example, "bytes 0-0/1048576" gives a total of 1048576; a 200 answer or a missing
        // header leaves total at -1.
        if (status == 206 && range != null && range.matches("bytes \\d+-\\d+/\\d+")) {
            total = Long.parseLong(range.substring(range.indexOf('/') + 1));
        }
        if (total <= 0) {
            // A server that ignores the range answers 200 with the whole body, and that body
            // becomes the download.
            if (status != 200) throw new HttpError(status);
            long length = probe.getContentLengthLong();
            // An unknown length is passed as 0, so the final report uses the bytes actually
            // received.
            copy(probe, target, false, length > 0 ? length : 0);
            return checkNotCancelled(target);
        }
        probe.disconnect();
        long size = total;
        // Clamped to between 1 and total; for example, 4 connections on a 3-byte file give 3
        // one-byte segments and no empty ones.
        int count = (int) Math.max(1, Math.min(state.optInt("connections", 4), total));
        List<Thread> threads = new ArrayList<>();
        List<IOException> errors = new CopyOnWriteArrayList<>();
        File[] segments = new File[count];
        for (int i = 0; i < count; i++) {
            // For example, with total 10 and count 4, the starts are 0, 2, 5, 7 and the ends are
            // 1, 4, 6, 9.
            long start = total * i / count;
            long end = total * (i + 1) / count - 1;
            File segment = segments[i] = new File(dir, target.getName() + i);
            // An oversized segment file is capped at its range length; the bytes already there
            // count toward received, so progress includes resumed data.
            long have = Math.min(segment.length(), end - start + 1);
            received.addAndGet(have);
            // A segment that is already complete gets no thread.
            if (start + have > end) continue;
            Thread thread = new Thread(() -> {
                try {
                    HttpURLConnection connection = open(url, "bytes=" + (start + have) + "-" + end);
                    // A 200 here would mean the whole file rather than the range, so it is
                    // refused.
                    if (connection.getResponseCode() != 206) throw new HttpError(connection.getResponseCode());
                    // Appending keeps the resumed bytes; because append is true, this thread does
                    // not report progress.
                    copy(connection, segment, true, size);
                } catch (IOException e) {
                    errors.add(e);
                    // One failing range cancels all the others, so they end quickly with "Download
                    // stopped".
                    cancel();
                }
            }, "update-download-" + i);
            threads.add(thread);
            thread.start();
        }
        watch(threads, total);
        if (!errors.isEmpty()) {
            // An HttpError is thrown in preference to the others, which are usually the
            // IOExceptions caused by the cancel it triggered.
            for (IOException e : errors) if (e instanceof HttpError) throw e;
            throw errors.get(0);
        }
        // A cancel from outside, with no worker error, still fails here before any joining.
        checkNotCancelled(target);
        // The target is overwritten, and the segments are written in index order.
        try (OutputStream out = new FileOutputStream(target)) {
            for (File segment : segments) {
                try (InputStream in = new FileInputStream(segment)) {
                    in.transferTo(out);
                }
            }
        }
        // Segments are deleted only after a successful join; any earlier failure leaves them for
        // the next run to resume from.
        for (File segment : segments) segment.delete();
        return target;
    }

    private HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Range", range);
        // Registering before the flag check means cancel reaches either this connection or the
        // check.
        connections.add(connection);
        if (cancelled) connection.disconnect();
        return connection;
    }

    /** Writes the body to file; with one plain GET this thread also reports the progress. */
    private void copy(HttpURLConnection connection, File file, boolean append, long total) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long lastReport = System.currentTimeMillis();
        long lastReceived = received.get();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked before each write, so a cancel stops the copy within one buffer.
                checkNotCancelled(file);
                out.write(buffer, 0, n);
                received.addAndGet(n);
                long now = System.currentTimeMillis();
                // Only a single plain GET reports from here; in ranged mode, watch reports.
                if (!append && now - lastReport >= 1000) {
                    // Speed is the bytes since the last report times 1000 over the elapsed ms;
                    // 2,000,000 bytes in 1000 ms gives 2,000,000 B/s.
                    report(total, (received.get() - lastReceived) * 1000 / (now - lastReport));
                    lastReport = now;
                    lastReceived = received.get();
                }
            }
        } finally {
            // Disconnected in every case, so no connection stays open after copy returns or
            // throws.
            connection.disconnect();
        }
        checkNotCancelled(file);
        if (!append) report(total > 0 ? total : received.get(), 0);
    }

    private void watch(List<Thread> threads, long total) throws IOException {
        long lastReport = System.currentTimeMillis();
        long lastReceived = received.get();
        for (Thread thread : threads) {
            // The one-second join keeps progress reports about a second apart while workers run.
            while (thread.isAlive()) {
                try {
                    thread.join(1000);
                } catch (InterruptedException e) {
                    // Interruption cancels every worker before failing.
                    cancel();
                    throw new IOException("Interrupted", e);
                }
                long now = System.currentTimeMillis();
                if (now - lastReport >= 1000 && !cancelled) {
                    report(total, (received.get() - lastReceived) * 1000 / (now - lastReport));
                    lastReport = now;
                    lastReceived = received.get();
                }
            }
        }
        // A final report at speed 0 once all threads have ended.
        report(total, 0);
    }

    private File checkNotCancelled(File file) throws IOException {
        if (cancelled) throw new IOException("Download stopped");
        return file;
    }

    private void report(long total, long speed) {
        // No progress is written to the state once cancelled.
        if (cancelled) return;
        long downloaded = received.get();
        // For example, with total 10,000,000, downloaded 4,000,000 and speed 2,000,000, the ETA is
        // 3 s; it is 0 without a speed or once done.
        long eta = speed > 0 && total > downloaded ? (total - downloaded) / speed : 0;
        Function1 progress = obj -> {
            try {
                JSONObject state = (JSONObject) obj;
                state.put("downloaded", downloaded);
                state.put("total", total);
                state.put("speed", speed);
                state.put("eta", eta);
                return Unit.INSTANCE;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
        // The update notifies the state listeners, and the updated state then drives the
        // notification.
        UpdateNotifications.showNotification(service, UpdateStateStore.INSTANCE.update(service, true, progress));
    }
}
