/*
 * Tests CallService through the gamify/audio channel of MainActivity. Start and stop go through
 * the messenger, and host.pump() runs before the instance is read from the host. The tests cover
 * the foreground notification, the wake and Wi-Fi locks, restarts after permission results, the
 * Wi-Fi RSSI and audio queries, and the fallback when a foreground type is refused.
 */
package com.eltanix.gamify_ias;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.ServiceInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.media.*;
import android.net.wifi.*;
import android.os.PowerManager;

import console.ServiceHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    /** Refuses, as Android does, types the manifest lacks (it declares mediaPlayback only). */
    @Implements(Service.class)
    public static class ManifestTypes extends ShadowService {
        @Implementation
        protected void startForeground(int id, Notification n, int type) throws Exception {
            // Only the media playback type alone is accepted; a combination with other bits is
            // refused too.
            if (type != FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) throw new IllegalArgumentException();
            super.startForeground(id, n, type);
        }
    }

    private final ServiceHost host = new ServiceHost();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Object call(String method) {
        return activity.messenger.call("gamify/audio", method, null).value;
    }

    private CallService start() throws Exception {
        assertEquals(true, call("start"));
        host.pump();
        return (CallService) host.get(CallService.class);
    }

    @Test
    public void startRunsInForegroundWithLocksAndStopReleasesThem() throws Exception {
        CallService service = start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("ongoing_call", n.getChannelId());
        assertEquals("Call in progress", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Without microphone or camera grants, the type is media playback alone.
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        PowerManager.WakeLock wake = service.wakeLock;
        WifiManager.WifiLock wifi = service.wifiLock;
        assertTrue(CallService.running && wake.isHeld() && wifi.isHeld());
        // A second start reuses the instance and keeps the same locks instead of acquiring new
        // ones.
        assertSame(service, start());
        assertSame(wake, service.wakeLock);
        assertSame(wifi, service.wifiLock);

        assertNull(call("stop"));
        host.pump();
        assertNull(host.get(CallService.class));
        assertFalse(CallService.running || wake.isHeld() || wifi.isHeld());

        // Removing the task stops the service just as the stop call does.
        start().onTaskRemoved(null);
        host.pump();
        assertNull(host.get(CallService.class));
        assertFalse(CallService.running);
    }

    @Test
    public void wifiRssiAndAudioSituation() {
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-58);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals(-58, call("wifiRssi"));
        shadowOf(wifi).setConnectionInfo(null);
        // Without connection info, the value falls back to -127.
        assertEquals(-127, call("wifiRssi"));

        AudioManager audio = activity.getSystemService(AudioManager.class);
        AudioRecordingConfiguration silenced = shadowOf(audio).createActiveRecordingConfiguration(1, 1, "a");
        // The silenced flag is set by reflection on one of the two recordings, which is enough for
        // silenced to read true.
        ReflectionHelpers.setField(silenced, "mClientSilenced", true);
        shadowOf(audio).setActiveRecordingConfigurations(
                Arrays.asList(shadowOf(audio).createActiveRecordingConfiguration(2, 1, "b"), silenced), false);
        // The in-call mode is what makes phoneCall true.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals("{recordings=2, silenced=true, phoneCall=true}", call("audioSituation").toString());
        assertTrue(activity.messenger.call("gamify/audio", "nope", null).notImplemented);
    }

    @Test
    public void permissionResultRestartsOnlyARunningServiceWithGrantedTypes() throws Exception {
        CallService service = start();
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO, CAMERA);
        // With the service running, granted permissions restart it with the microphone and camera
        // types added to media playback.
        activity.onRequestPermissionsResult(1, new String[] {RECORD_AUDIO, CAMERA}, new int[] {0, 0});
        host.pump();
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | FOREGROUND_SERVICE_TYPE_MICROPHONE | FOREGROUND_SERVICE_TYPE_CAMERA,
                service.getForegroundServiceType());
        call("stop");
        host.pump();
        // After stop, the same result starts nothing, so only a running service is restarted.
        activity.onRequestPermissionsResult(1, new String[] {RECORD_AUDIO}, new int[] {0});
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    @Config(shadows = ManifestTypes.class)
    public void refusedTypeFallsBackToMediaPlaybackAndTwoRefusalsStop() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        CallService service = start();
        // RECORD_AUDIO is granted, yet the shadow refuses the microphone type, so the service
        // falls back to media playback alone.
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        PowerManager.WakeLock wake = service.wakeLock;
        // Every startForeground now throws, so the restart is refused and the service stops,
        // clearing running and releasing its wake lock.
        shadowOf(service).setThrowInStartForeground(new IllegalStateException());
        start();
        assertNull(host.get(CallService.class));
        assertFalse(CallService.running || wake.isHeld());
    }
}
