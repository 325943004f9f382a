/*
 * Robolectric tests that drive UpdateDownloadService end to end against a local HTTP server. Each
 * test starts or steers a download through the gamify/updater channel, then steps the main looper
 * and the ServiceHost until the stored state reaches a status. Along the way it checks the bytes
 * on disk, the Range headers received and the title and actions of notification 7301. serve()
 * answers ranged or whole; while hold is set it sends half of each range and then one byte every
 * 50 ms, so the download can be caught mid-transfer for pause, timeout or a network change. The
 * test APKs are built by aapt on first use and kept in static fields.
 */
package com.eltanix.gamify_ias.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.updater.UpdateStateStore;

import com.eltanix.gamify_ias.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import console.ServiceHost;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkParserShadow.class)
public class UpdateDownloadServiceTest {
    /**
     * Filled on the first setUp only, so aapt runs once for all tests.
     */
    static byte[] apk, otherApp, oldApk;
    final ServiceHost host = new ServiceHost();
    /**
     * The Range header of every recorded request in arrival order, null when a request sent none.
     * Server threads add to it while the test reads it, hence the concurrent list.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Bytes sent in the first, unheld write of every multi-byte response. awaitHalves waits until
     * the files on disk hold at least this much.
     */
    final AtomicLong served = new AtomicLong();
    /**
     * Read by server threads, hence volatile. acceptRanges false makes serve ignore Range and
     * answer 200 with the whole body.
     */
    volatile boolean acceptRanges = true, hold;
    HttpServer server;
    MainActivity activity;
    Context app;

    @Before
    public void setUp() throws Exception {
        if (apk == null) {
            apk = aapt("com.eltanix.lms", 2);
            otherApp = aapt("com.other.app", 2);
            oldApk = aapt("com.eltanix.lms", 1);
        }
        // Port 0 takes any free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets held responses sleep without blocking other connections.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplicationContext();
        // Clears any state left by an earlier test before the download starts.
        UpdateStateStore.reset(app);
        network(NetworkCapabilities.NET_CAPABILITY_NOT_METERED); // Wi-Fi
    }

    /** Makes the active network reach the internet with one more capability; the console uses it too. */
    public static void network(int extra) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Every network reaches the internet. NOT_METERED stands for Wi-Fi, and TRUSTED without it
        // for metered mobile data.
        for (int c : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, extra}) {
            shadowOf(caps).addCapability(c);
        }
        // Replacing the active network's capabilities is how a network change reaches the service.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() {
        // Clearing hold first lets held server threads leave their loops before the server stops.
        hold = false;
        server.stop(0);
    }

    @Test
    public void startDownloadsTheApkToReady() throws Exception {
        acceptRanges = false;
        call("start", Map.of("url", url("/a.apk"), "fileName", "new.apk"));
        // Starting must bring the service to the foreground with notification 7301.
        assertEquals(7301, shadowOf(host.get(UpdateDownloadService.class)).getLastForegroundNotificationId());
        JSONObject s = await("ready");
        // With ranges refused, exactly one request arrives, and it carries no Range header.
        assertEquals(1, ranges.size()); // one plain GET
        assertEquals(sha(apk), s.getString("sha256Actual"));
        // fileName decides the name of the saved APK.
        assertEquals("new.apk", new File(s.getString("apkPath")).getName());
        assertEquals(2, s.getLong("apkVersionCode"));
        assertNote("Update ready to install|Install");
    }

    @Test
    public void pauseAndResumeFetchNothingAgain() throws Exception {
        hold = true;
        call("start", Map.of("url", url("/a.apk"), "connections", 3));
        // Waits until more than three requests have arrived and the disk holds the served halves,
        // so pause meets a download in mid-transfer.
        awaitHalves(3); // three ranged requests open at once
        // The thread is read before pause so the test can join it and then take a settled byte
        // count.
        Thread download = ((UpdateDownloadService) host.get(UpdateDownloadService.class)).downloadThread;
        call("pause", null);
        assertEquals("user", await("paused").getString("pausedBy"));
        assertNote("Update paused|Resume|Cancel");
        download.join(5000);
        // have is everything already on disk; resume must fetch exactly the rest.
        long have = partBytes();
        ranges.clear();
        hold = false;
        call("resume", null);
        JSONObject s = await("ready");
        long fetched = 0;
        // Adds up each "bytes=a-b" range as b-a+1, skipping bytes=0-0. For example, bytes=100-199
        // adds 100. A total equal to the APK length minus have shows no byte was fetched twice.
        for (String r : ranges) {
            String[] ends = r.substring(6).split("-");
            if (!r.equals("bytes=0-0")) fetched += Long.parseLong(ends[1]) - Long.parseLong(ends[0]) + 1;
        }
        assertEquals(apk.length - have, fetched);
        assertEquals(sha(apk), s.getString("sha256Actual"));
    }

    @Test
    public void timeOutPausesAndCancelEndsTheDownload() throws Exception {
        hold = true;
        call("start", Map.of("url", url("/a.apk")));
        awaitHalves(4);
        ((UpdateDownloadService) host.get(UpdateDownloadService.class)).onTimeout(0, 0);
        // onTimeout pauses with pausedBy timeout rather than failing the download.
        assertEquals("timeout", await("paused").getString("pausedBy"));
        call("resume", null);
        // More requests must arrive after resume, so cancel meets an active download.
        awaitHalves(9);
        call("cancel", null);
        // Cancel leaves an empty state, with no status and no keys, deletes the part files and
        // removes the notification.
        assertEquals(0, await("").length());
        assertEquals(0, partBytes());
        assertNote(null);
    }

    @Test
    public void wifiOnlyWaitsForAnUnmeteredNetwork() throws Exception {
        hold = true;
        // Starting on a metered network with wifiOnly false lets the download begin.
        network(NetworkCapabilities.NET_CAPABILITY_TRUSTED); // mobile data: metered
        call("start", Map.of("url", url("/a.apk"), "connections", 2, "wifiOnly", false));
        awaitHalves(2);
        // Turning wifiOnly on mid-download moves to waiting_network. await expects the service to
        // stay running there.
        call("setWifiOnly", Map.of("value", true));
        await("waiting_network");
        assertNote("Update waiting for Wi-Fi|Pause|Cancel");
        hold = false;
        // The download completes once Wi-Fi returns, with no resume call.
        network(NetworkCapabilities.NET_CAPABILITY_NOT_METERED); // a Wi-Fi network comes up
        assertEquals(sha(apk), await("ready").getString("sha256Actual"));
    }

    @Test
    public void failuresEndFailedWithTheirCode() throws Exception {
        PackageManager pm = app.getPackageManager();
        // The installed app gets signature 01 and the parsed info for signed.apk gets 02,
        // registered at the path the service saves that file to. Only that case sees signatures;
        // the others go through ApkParserShadow's unsigned parse.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy("01");
        // Parses a temp copy to get a real PackageInfo to alter.
        PackageInfo signed = pm.getPackageArchiveInfo(write("signed.apk", apk), 0);
        signed.signingInfo = signedBy("02");
        shadowOf(pm).setPackageArchiveInfo(new File(app.getFilesDir(), "updates/signed.apk").getPath(), signed);
        // Each row holds the URL path, the expected sha256 (empty for none) and the errorCode. The
        // causes are a 404, a digest of 00 that cannot match, bytes that are no archive, another
        // package, version code 1, and a different signer.
        String[][] cases = {
            {"/missing.apk", "", "http_404"}, {"/a.apk", "00", "checksum_mismatch"}, {"/junk.apk", "", "invalid_apk"},
            {"/other.apk", "", "wrong_package"}, {"/old.apk", "", "not_newer"}, {"/signed.apk", "", "signature_mismatch"}};
        for (String[] c : cases) {
            // Only the signed case is saved as signed.apk, the path where the registered info
            // applies.
            call("start", Map.of("url", url(c[0]), "fileName", c[0].equals("/signed.apk") ? "signed.apk" : "u.apk", "sha256", c[1]));
            JSONObject s = await("failed");
            assertEquals(c[2], s.getString("errorCode"));
            assertTrue(s.getString("error").length() > 10);
            // Every failure leaves no files in the updates directory and a Retry notification.
            assertEquals(0, partBytes());
            assertNote("Update failed|Retry");
        }
    }

    /**
     * Known paths get their body; any other path gets 404 without a range being recorded. With
     * ranges on, the header's ends are parsed and answered 206 with Content-Range.
     */
    private void serve(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = Map.of("/a.apk", apk, "/signed.apk", apk, "/other.apk", otherApp, "/old.apk", oldApk,
                    "/junk.apk", "not an archive".getBytes()).get(path);
            if (body == null) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = 0, to = body.length - 1;
            if (acceptRanges) {
                String[] ends = range.substring(6).split("-");
                from = Integer.parseInt(ends[0]);
                to = Integer.parseInt(ends[1]);
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            x.sendResponseHeaders(acceptRanges ? 206 : 200, to - from + 1);
            OutputStream out = x.getResponseBody();
            // at is where the first write stops. With hold and more than one byte it is half the
            // range: bytes=0-99 writes 50 bytes, then trickles the rest. Otherwise it covers the
            // whole range.
            int at = from + (hold && to > from ? (to - from + 1) / 2 : to - from + 1);
            out.write(body, from, at - from);
            // Only multi-byte ranges count, so bytes=0-0 adds nothing to served.
            if (to > from) served.addAndGet(at - from);
            // Flushing before each byte pushes the earlier bytes out. Once hold clears, the loop
            // ends and the remainder is written at once.
            for (; hold && at <= to; Thread.sleep(50)) { // then a byte at a time while held
                out.flush();
                out.write(body, at++, 1);
            }
            out.write(body, at, to + 1 - at);
        } catch (Exception ignored) {
        } finally {
            x.close();
        }
    }

    private void awaitHalves(int requests) throws Exception {
        // Gives up after 500 steps, and the closing assert then reports whether the disk caught
        // up.
        for (int i = 0; i < 500 && (ranges.size() <= requests || partBytes() < served.get()); i++) step();
        assertTrue(partBytes() >= served.get());
    }

    /** Runs the app until the state has this status and the service runs only while it should. */
    private JSONObject await(String status) throws Exception {
        // Only waiting_network expects the service still running. For any other status
        // host.running must be empty, so the service stopping is checked too.
        boolean active = status.equals("waiting_network");
        for (int i = 0; i < 500; i++) {
            step();
            JSONObject s = UpdateStateStore.INSTANCE.read(app);
            if (s.optString("status").equals(status) && host.running.isEmpty() != active) return s;
        }
        throw new AssertionError("no " + status + ": " + UpdateStateStore.INSTANCE.read(app));
    }

    /**
     * Idles the main looper, pumps the host, then sleeps 20 ms for the download and server
     * threads. 500 steps therefore give about 10 s.
     */
    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        host.pump();
        Thread.sleep(20);
    }

    private void call(String method, Object arguments) throws Exception {
        // Every updater call must have replied by the time it returns; the host is pumped once
        // afterwards.
        assertTrue(activity.messenger.call("gamify/updater", method, arguments).replied);
        host.pump();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private long partBytes() {
        long sum = 0;
        // listFiles gives null when the directory is absent, which counts as zero bytes.
        File[] files = new File(app.getFilesDir(), "updates").listFiles();
        for (File f : files == null ? new File[0] : files) sum += f.length();
        return sum;
    }

    /** The download thread shows the notification just after it stores the state. */
    private void assertNote(String expected) throws Exception {
        // Polls because the notification can trail the stored state by a moment.
        for (int i = 0; i < 500 && !Objects.equals(expected, note()); i++) step();
        assertEquals(expected, note());
    }

    private String note() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7301);
        if (n == null) return null;
        // Joins the title and each action title with |, so "Update paused|Resume|Cancel" checks
        // buttons and order.
        StringBuilder text = new StringBuilder(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        for (Notification.Action a : n.actions) text.append('|').append(a.title);
        return text.toString();
    }

    private static SigningInfo signedBy(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(hex)});
        return info;
    }

    private static String sha(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String write(String name, byte[] data) throws Exception {
        Path file = Files.createTempDirectory("apk").resolve(name);
        return Files.write(file, data).toString();
    }

    /** An APK that aapt builds from a one-line manifest. */
    private static byte[] aapt(String pkg, int versionCode) throws Exception {
        // Builds in a fresh temp directory against the system framework-res.apk. aapt must be
        // runnable and exit 0. Every APK gets versionName 2.0; only the package and version code
        // vary.
        Path manifest = Files.createTempDirectory("apk").resolve("AndroidManifest.xml");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"2.0\"/>");
        Path out = manifest.resolveSibling("a.apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.toString()).start().waitFor());
        return Files.readAllBytes(out);
    }
}
