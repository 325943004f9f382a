/*
 * Covers the UpdateNotifications helpers under Robolectric, one behavior per test, plus the cases
 * of StatusUpdateLambda, whose int argument selects what invoke does.
 */
package appupdate;

import static appupdate.UpdateNotifications.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.Display.HdrCapabilities;
import app.update.tasks.StatusUpdateLambda;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import kotlinx.coroutines.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationsTest {
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void formatBytesUnits() {
        // Units step by 1024: negatives stay in bytes, and 1536, which is 1.5 KB, shows as 2 KB. 5
        // MiB prints as 5.0 MB but 15 MiB as 15 MB, and 3 GiB as 3.00 GB.
        assertEquals("-1 B", formatBytes(-1));
        assertEquals("2 KB", formatBytes(1536));
        assertEquals("5.0 MB", formatBytes(5_242_880));
        assertEquals("15 MB", formatBytes(15_728_640));
        assertEquals("3.00 GB", formatBytes(3L << 30));
    }

    @Test
    public void instantAppCachedPerAppContext() {
        assertFalse(isInstantApp(app));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        // The result is cached per application context. The flag set afterwards is not seen for
        // app, only for a wrapper that is its own application context.
        assertFalse(isInstantApp(app));
        assertTrue(isInstantApp(new ContextWrapper(app) {
            public Context getApplicationContext() {
                return this;
            }
        }));
    }

    @Test
    public void moveReplacingReplacesOrFails() throws Exception {
        File a = new File(app.getCacheDir(), "a"), b = new File(app.getCacheDir(), "b");
        Files.writeString(a.toPath(), "new");
        Files.writeString(b.toPath(), "old");
        assertTrue(moveReplacing(a, b));
        assertEquals("new", Files.readString(b.toPath()));
        // The source is gone after the first move, so the second move returns false.
        assertFalse(moveReplacing(a, b));
    }

    @Test
    public void receiverAndDolbyVision() {
        var got = new ArrayList<Intent>();
        registerReceiverCompat(app, new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, new IntentFilter("x.PING"));
        app.sendBroadcast(new Intent("x.PING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertFalse(supportsDolbyVision(app));
        var display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setDisplayHdrCapabilities(0, 1000, 500, 1, HdrCapabilities.HDR_TYPE_HDR10);
        // An HDR10-only display is not enough; only listing HDR_TYPE_DOLBY_VISION makes the result
        // true.
        assertFalse(supportsDolbyVision(app));
        display.setDisplayHdrCapabilities(0, 1000, 500, 1, HdrCapabilities.HDR_TYPE_DOLBY_VISION);
        assertTrue(supportsDolbyVision(app));
    }

    @Test
    public void statusUpdateLambdaCases() {
        // Case 1 returns Dispatchers.IO itself and null for a coroutine name. Cases 2 and 3 render
        // a byte as two lowercase hex digits, with -1 giving "ff".
        assertSame(Dispatchers.getIO(), new StatusUpdateLambda(1).invoke(Dispatchers.getIO()));
        assertNull(new StatusUpdateLambda(1).invoke(new CoroutineName("x")));
        assertEquals("0a", new StatusUpdateLambda(2).invoke((byte) 10));
        assertEquals("ff", new StatusUpdateLambda(3).invoke((byte) -1));
    }
}
