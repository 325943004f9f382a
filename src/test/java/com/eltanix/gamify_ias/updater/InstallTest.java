/*
 * Robolectric tests for installing a downloaded update. They cover the updater channel's install
 * call, InstallResultReceiver's handling of PackageInstaller status broadcasts, and
 * PackageReplacedReceiver. Each test writes the stored state as JSON straight into UpdaterHolder's
 * cache, triggers a call or broadcast, then reads the state back through UpdateStateStore and
 * checks notifications by id. clean() runs before and after every test: it clears the shared
 * statics and recreates a three-byte u.apk in the update directory, so no test sees another's
 * state.
 */
package com.eltanix.gamify_ias.updater;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import app.updater.UpdateStateStore;

import appupdate.UpdaterHolder;

import com.eltanix.gamify_ias.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x7.i_2;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private File apk;

    @Before @After
    public void clean() throws Exception {
        // Nulling the holder's cache drops any state put by an earlier test.
        UpdaterHolder.INSTANCE.cache = null;
        UpdateStateStore.listeners.clear();
        UpdateDownloadService.running = false;
        apk = new File(UpdateStateStore.updateDir(app), "u.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
    }

    /**
     * The state always carries installError "old", so tests can see when install clears a previous
     * error. Version name 2.0 is what a successful install later reports.
     */
    private void put(String status, String path) {
        UpdaterHolder.getCache(app).put("state", "{\"status\":\"" + status + "\",\"apkPath\":\"" + path
                + "\",\"apkVersionCode\":2,\"apkVersionName\":\"2.0\",\"installError\":\"old\"}");
    }

    private String state() {
        return UpdateStateStore.INSTANCE.read(app).toString();
    }

    private static i_2 install(MainActivity a) throws Exception {
        return reply(a.messenger.call("gamify/updater", "install", null));
    }

    /**
     * The install reply comes asynchronously. This idles the main looper every 5 ms until the
     * reply arrives or 10 s pass, then returns the result either way so the assertion shows what
     * was missing.
     */
    private static i_2 reply(i_2 result) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !result.replied && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    /**
     * Calls the receiver directly with a status and an optional message, bypassing any
     * PendingIntent.
     */
    private void receive(int status, String message) {
        new InstallResultReceiver().onReceive(app, new Intent().putExtra(EXTRA_STATUS, status).putExtra(EXTRA_STATUS_MESSAGE, message));
    }

    @Test
    public void installCommitsASessionAndSuccessMarksInstalled() throws Exception {
        put("ready", apk.getPath());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        nm.notify(7301, new Notification());
        i_2 result = a.messenger.call("gamify/updater", "install", null);
        // Before any reply, the call has already stored status installing and dropped the old
        // installError.
        assertFalse(state(), state().contains("old"));
        assertTrue(state().contains("installing"));
        assertEquals(Map.of("result", "started"), reply(result).value);
        // The committed session names the app's package, showing a session was really created.
        assertEquals("com.eltanix.lms", app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        // With FLAG_NO_CREATE only an existing matching PendingIntent is returned. Sending it
        // delivers the result the way the installer would, through the intent that install
        // registered with request code 9.
        PendingIntent sender = PendingIntent.getBroadcast(app, 9, new Intent(app, InstallResultReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        sender.send(app, 0, new Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        // Success replaces the whole state with only justUpdatedTo, set to the APK's version name,
        // and cancels notification 7301.
        assertEquals("{\"justUpdatedTo\":\"2.0\"}", state());
        assertNull(shadowOf(nm).getNotification(7301));
    }

    @Test
    public void installAnswersMissingNeedsPermissionOrTheFailure() throws Exception {
        put("downloading", apk.getPath());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any status other than ready answers missing.
        assertEquals(Map.of("result", "missing"), install(a).value);
        // So does a ready state whose apkPath names no existing file.
        put("ready", apk.getPath() + "x");
        assertEquals(Map.of("result", "missing"), install(a).value);
        put("ready", apk.getPath());
        String before = state();
        // Without permission to request installs, the call answers needs_permission and leaves the
        // state exactly as it was.
        assertEquals(Map.of("result", "needs_permission"), install(a).value);
        assertEquals(before, state());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pointing apkPath at a directory makes the install fail. The failure replies with error
        // code updater and stores status ready along with the message, its slashes escaped the way
        // JSON writes them. It leaves no session open.
        put("installing", apk.getParent());
        i_2 failed = install(a);
        assertEquals("updater", failed.errorCode);
        assertTrue(state(), state().contains("ready") && state().contains(failed.errorMessage.replace("/", "\\/")));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void failuresAreRecordedWithTheirMessageAndCode() {
        // Each row pairs a PackageInstaller status with text the recorded installError must
        // contain. STATUS_FAILURE appends the installer's message after a prefix, and status 8
        // gets the generic text.
        Object[][] cases = {{STATUS_FAILURE_BLOCKED, "blocked"}, {STATUS_FAILURE_CONFLICT, "conflicts"},
                {STATUS_FAILURE_INVALID, "invalid"}, {STATUS_FAILURE_ABORTED, "cancelled"}, {STATUS_FAILURE_STORAGE, "storage"},
                {STATUS_FAILURE_INCOMPATIBLE, "not compatible"}, {STATUS_FAILURE, "Installation failed: disk"}, {8, "Installation failed."}};
        for (Object[] c : cases) {
            put("installing", apk.getPath());
            // Only the STATUS_FAILURE row passes a message ("disk"); every other row passes null.
            receive((Integer) c[0], c[1].toString().endsWith("disk") ? "disk" : null);
            JSONObject s = UpdateStateStore.INSTANCE.read(app);
            // Every failure sets the status back to ready and stores the raw status as
            // installErrorCode.
            assertEquals("ready " + c[0], s.optString("status") + " " + s.optInt("installErrorCode"));
            assertTrue(s.optString("installError"), s.optString("installError").contains(c[1].toString()));
        }
    }

    @Test
    public void pendingUserActionOpensTheConfirmationOrNotifies() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent pending = new Intent().putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm);
        // Pending user action starts the installer's confirmation intent. Because it starts from
        // the application context, it needs FLAG_ACTIVITY_NEW_TASK.
        new InstallResultReceiver().onReceive(app, pending);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // With activity checking on, the confirmation action cannot be started. The second
        // delivery then falls back to notification 7303 asking the user to finish installing.
        shadowOf(app).checkActivities(true);
        new InstallResultReceiver().onReceive(app, pending);
        assertEquals("Finish installing the update",
                shadowOf(nm).getNotification(7303).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void packageReplacedSavesTheVersionAndNotifiesAPendingUpdate() throws Exception {
        put("ready", apk.getPath());
        nm.notify(7301, new Notification());
        // The package-replaced broadcast for this package records the installed version name (1.0
        // here) and cancels notification 7301. Because a ready update was pending, it also posts
        // 7302, whose tap intent carries gamify_updater_action open_updates.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"justUpdatedTo\":\"1.0\"}", state());
        assertNull(shadowOf(nm).getNotification(7301));
        PendingIntent tap = shadowOf(nm).getNotification(7302).contentIntent;
        assertEquals("open_updates", shadowOf(tap).getSavedIntent().getStringExtra("gamify_updater_action"));
        nm.cancelAll();
        // An intent with any other action is ignored and leaves the state unchanged.
        new PackageReplacedReceiver().onReceive(app, new Intent("other"));
        assertEquals("{\"justUpdatedTo\":\"1.0\"}", state());
        // A null versionName is saved as an empty string. Since the state no longer holds a
        // pending update, notification 7302 is not posted again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("{\"justUpdatedTo\":\"\"}", state());
        assertNull(shadowOf(nm).getNotification(7302));
    }
}
