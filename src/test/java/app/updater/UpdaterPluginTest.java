/*
 * Drives the updater channel of MainActivity end to end under Robolectric. State is seeded as raw
 * JSON in the holder's cache, and methods are called through the activity's messenger. Results are
 * read back from the store, the started service intents, the notifications and the events channel.
 * UpdateDownloadService.running is set by hand to choose between acting on the state directly and
 * forwarding control actions to the service.
 */
package app.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import appupdate.UpdateNotifications;
import appupdate.UpdaterHolder;

import com.eltanix.gamify_ias.MainActivity;
import com.eltanix.gamify_ias.updater.UpdateDownloadService;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import x7.i_2;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private File apk;

    /** The store, its listeners and the service flag are static: each test starts from none. */
    @Before @After
    public void clean() throws Exception {
        UpdaterHolder.INSTANCE.cache = null;
        UpdateStateStore.listeners.clear();
        UpdateDownloadService.running = false;
        apk = new File(UpdateStateStore.updateDir(app), "u.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
    }

    /**
     * Single quotes become double quotes so JSON fits in Java literals, and the word APK becomes
     * the test file's path.
     */
    private void put(String json) {
        UpdaterHolder.getCache(app).put("state", json.replace('\'', '"').replace("APK", apk.getPath()));
    }

    private String state(String key) {
        // optString gives an empty string for a missing key, so joining status and pausedBy reads
        // as just the status when pausedBy is absent.
        return UpdateStateStore.INSTANCE.read(app).optString(key);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static i_2 call(MainActivity a, String method, Object args) {
        i_2 result = a.messenger.call("gamify/updater", method, args);
        // Idling the main looper lets posted work finish before the test asserts on state or
        // events.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private String service() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Strips the action prefix so assertions compare short names such as START; the result is
        // null when no service was started.
        return intent == null ? null : intent.getAction().replace("com.eltanix.updater.", "");
    }

    private static Object lastEvent(MainActivity a) {
        return a.messenger.sent.get(a.messenger.sent.size() - 1)[2];
    }

    @Test
    public void startBringsTheSavedStateInLine() {
        put("{'status':'verifying'}");
        // With the service not running, a saved verifying state becomes a pause by interruption.
        start();
        assertEquals("paused interrupted", state("status") + " " + state("pausedBy"));
        UpdateDownloadService.running = true;
        put("{'status':'downloading'}");
        start();
        assertEquals("downloading", state("status"));
        // An APK with code 2, above the versionCode 1 the info test reports, is brought back to
        // ready.
        put("{'status':'installing','apkPath':'APK','apkVersionCode':2}");
        start();
        assertEquals("ready", state("status"));
        nm.notify(7301, new android.app.Notification());
        // An APK whose code equals the installed one clears the state down to justUpdatedTo with
        // its version name, cancels notification 7301 and deletes the file.
        put("{'status':'ready','apkPath':'APK','apkVersionCode':1,'apkVersionName':'1.0'}");
        start();
        assertEquals("{\"justUpdatedTo\":\"1.0\"}", UpdateStateStore.INSTANCE.read(app).toString());
        assertNull(shadowOf(nm).getNotification(7301));
        assertFalse(apk.exists());
        put("{'status':'installing','apkPath':'APK'}");
        start();
        assertEquals("{}", UpdateStateStore.INSTANCE.read(app).toString());
    }

    @Test
    public void infoDescribesTheDeviceAndPackage() {
        Map<?, ?> info = (Map<?, ?>) call(start(), "info", null).value;
        assertEquals(14, info.size());
        assertEquals("com.eltanix.lms 1.0 1 35 null", info.get("packageName") + " " + info.get("versionName") + " "
                + info.get("versionCode") + " " + info.get("sdkInt") + " " + info.get("installer"));
    }

    @Test
    public void stateIsKeptAndEveryChangeReachesDart() {
        MainActivity a = start();
        a.messenger.listen("gamify/updater/events");
        call(a, "setWifiOnly", Map.of("value", true));
        // setWifiOnly emits the whole new state as a state event, and a fresh activity reads the
        // same stored state back.
        assertEquals(Map.of("type", "state", "state", Map.of("wifiOnly", true)), lastEvent(a));
        assertEquals(Map.of("wifiOnly", true), call(start(), "state", null).value);
    }

    @Test
    public void startChecksTheUrlAsStartDownloadSays() {
        MainActivity a = start();
        // A missing url returns an error whose text, after its first six characters, is the
        // message.
        assertEquals("updater url is required", call(a, "start", Map.of()).toString().substring(6));
        put("{'status':'ready','url':'u1','apkPath':'APK'}");
        assertEquals("ready", ((Map<?, ?>) call(a, "start", Map.of("url", "u1")).value).get("status"));
        UpdateDownloadService.running = true;
        put("{'status':'downloading','url':'u1','total':5,'downloaded':3}");
        assertEquals(3, ((Map<?, ?>) call(a, "start", Map.of("url", "u1")).value).get("downloaded"));
        // A different url while the service runs returns null, and no call so far has queued a
        // service start.
        assertNull(call(a, "start", Map.of("url", "u2")).value);
        assertNull(service());
        UpdateDownloadService.running = false;
        // With the service not running, the same url resumes: total and downloaded keep 5 and 3
        // despite size 9, and START is sent.
        Map<?, ?> same = (Map<?, ?>) call(a, "start", Map.of("url", "u1", "size", 9)).value;
        assertEquals("downloading 5 3", same.get("status") + " " + same.get("total") + " " + same.get("downloaded"));
        assertEquals("START", service());
        put("{'status':'paused','url':'u1','error':'e','apkPath':'APK'}");
        Map<?, ?> other = (Map<?, ?>) call(a, "start", Map.of("url", "u2", "fileName", "my app!", "sha256", "ab",
                "version", "2", "tag", "t", "size", 9)).value;
        // startedAt differs from run to run, so it is dropped, and TreeMap sorts the rest into a
        // stable string.
        other.remove("startedAt");
        // A new url discards the paused state. The file name is sanitized ("my app!" gives
        // my_app_.apk), total comes from size, downloaded restarts at 0, and the old APK is
        // deleted.
        assertEquals("{connections=4, downloaded=0, fileName=my_app_.apk, sha256=ab, status=downloading, tag=t, total=9,"
                + " url=u2, version=2, wifiOnly=true}", new TreeMap<>(other).toString());
        assertFalse(apk.exists());
        assertEquals("START", service());
    }

    @Test
    public void controlsWithoutTheServiceChangeTheState() throws Exception {
        MainActivity a = start();
        put("{'status':'ready'}");
        call(a, "pause", null);
        // Pausing a ready download changes nothing and sets no pausedBy.
        assertEquals("ready", state("status") + state("pausedBy"));
        put("{'status':'waiting_network','error':'e','errorCode':'c'}");
        call(a, "pause", null);
        assertEquals("paused user", state("status") + " " + state("pausedBy"));
        call(a, "resume", null);
        // Resume clears error and errorCode but keeps status paused, and it starts the service
        // with RESUME.
        assertEquals("paused", state("status") + state("error") + state("errorCode"));
        assertEquals("RESUME", service());
        for (String method : new String[] {"cancel", "clear"}) {
            put("{'status':'ready','apkPath':'APK'}");
            // Both methods empty the state, delete the APK and its .part file, and cancel
            // notification 7301. The file is recreated for the next round.
            new File(apk + ".part").createNewFile();
            nm.notify(7301, new android.app.Notification());
            call(a, method, null);
            assertEquals("{}", UpdateStateStore.INSTANCE.read(app).toString());
            assertEquals(0, apk.getParentFile().list().length);
            assertNull(shadowOf(nm).getNotification(7301));
            apk.createNewFile();
        }
    }

    @Test
    public void controlsReachTheRunningService() {
        MainActivity a = start();
        UpdateDownloadService.running = true;
        put("{'status':'downloading'}");
        String[][] cases = {{"pause", "PAUSE"}, {"cancel", "CANCEL"}, {"clear", "CANCEL"}, {"setWifiOnly", "RECHECK"}};
        for (String[] c : cases) {
            // With the service running, each control only forwards an action (clear maps to
            // CANCEL, setWifiOnly to RECHECK), and the state stays downloading.
            call(a, c[0], Map.of("value", false));
            assertEquals(c[1], service());
        }
        assertEquals("downloading", state("status"));
    }

    @Test
    public void launchActionsReachDartAndSettingsScreensOpen() throws Exception {
        Intent launch = new Intent(app, MainActivity.class).putExtra("gamify_updater_action", "install");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = controller.get();
        assertEquals("install", call(a, "takeLaunchAction", null).value);
        // The launch action is handed out once; a second call returns null.
        assertNull(call(a, "takeLaunchAction", null).value);
        a.messenger.listen("gamify/updater/events");
        UpdateNotifications.createMainPendingIntent(1, app, "open_updates").send();
        // The pending intent starts MainActivity, and feeding that intent to newIntent sends its
        // action to Dart as an action event.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(Map.of("type", "action", "action", "open_updates"), lastEvent(a));
        call(a, "openInstallSettings", null);
        Intent screen = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.eltanix.lms", screen.getAction() + " " + screen.getData());
        call(a, "openNotificationSettings", null);
        screen = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS com.eltanix.lms",
                screen.getAction() + " " + screen.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertTrue(call(a, "nothing", null).notImplemented);
    }
}
