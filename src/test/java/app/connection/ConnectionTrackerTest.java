/*
 * Checks ConnectionTracker under Robolectric. A successful bind records the connection in the
 * connections map, and unbind removes it and unbinds from the context. Failed, throwing or refused
 * binds stay unrecorded, and so do connections of d0_2 subclasses. Every bind uses the same intent
 * and flags through the shared singleton.
 */
package app.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.os.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import u4.d0_2;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadow = shadowOf(app);
    ConnectionTracker tracker = ConnectionTracker.getInstance();
    ComponentName service = new ComponentName(app, "x.S");
    Intent intent = new Intent().setComponent(service);

    /**
     * Default no-op callbacks let the test connections below be declared without bodies.
     */
    interface Nop extends ServiceConnection {
        default void onServiceConnected(ComponentName n, IBinder b) {}
        default void onServiceDisconnected(ComponentName n) {}
    }
    static class Plain implements Nop {}
    static class Gms extends d0_2 implements Nop {}
    /**
     * All instances are equal, so a second one looks to any hash map like a duplicate of the
     * first.
     */
    static class Same implements Nop {
        public boolean equals(Object o) { return o instanceof Same; }
        public int hashCode() { return 1; }
    }

    boolean bind(ServiceConnection c) {
        return tracker.bind(app, "t", intent, c, 1, null);
    }

    @Test
    public void bindTracksAndUnbindReleases() {
        ServiceConnection c = new Plain();
        assertTrue(bind(c));
        assertTrue(tracker.connections.containsKey(c));
        tracker.unbind(app, c);
        assertFalse(tracker.connections.containsKey(c));
        assertTrue(shadow.getUnboundServiceConnections().contains(c));

        ServiceConnection first = new Same(), second = new Same();
        assertTrue(bind(first) && bind(second));
        assertEquals(1, ShadowLog.getLogsForTag("ConnectionTracker").size()); // duplicate warning
        // The entry keeps the first connection; the equal second one does not replace the stored
        // value.
        assertSame(first, tracker.connections.get(second));
        tracker.unbind(app, second);
    }

    @Test
    public void failedThrowingOrStoppedBindsUntracked() {
        ServiceConnection c = new Plain();
        // bindService now returns false, so bind returns false too.
        shadow.declareComponentUnbindable(service);
        assertFalse(bind(c));
        assertFalse(tracker.connections.containsKey(c));
        shadow.setThrowInBindService(new SecurityException());
        assertThrows(SecurityException.class, () -> bind(c));
        assertFalse(tracker.connections.containsKey(c));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_STOPPED;
        assertFalse(bind(c));
        // Across the three refused binds, only one log line is written under the tag.
        assertEquals(1, ShadowLog.getLogsForTag("ConnectionTracker").size());
    }

    @Test
    public void gmsUntrackedAndExecutorOverload() {
        shadow.setComponentNameAndServiceForBindService(service, new Binder());
        List<Runnable> ran = new ArrayList<>();
        ServiceConnection gms = new Gms();
        for (ServiceConnection c : List.of(gms, new Plain())) {
            // With an executor given, the two binds leave two runnables with it.
            assertTrue(tracker.bind(app, "t", intent, c, 1, r -> ran.add(r)));
        }
        assertFalse(tracker.connections.containsKey(gms));
        assertEquals(2, ran.size());
        // Unbinding must not let the platform's IllegalArgumentException escape, both for the
        // untracked d0_2 connection and for a connection never bound.
        shadow.setUnbindServiceShouldThrowIllegalArgument(true);
        tracker.unbind(app, gms);
        tracker.unbind(app, new Plain());
    }
}
