/*
 * Runs a foreground service that shows an ongoing-call notification and holds a partial wake lock
 * and a Wi-Fi lock while a call is active. onStartCommand builds the channel and notification,
 * then promotes the service to the foreground with the widest allowed service type. Only after
 * that succeeds does it set the static running flag and take the locks; onDestroy clears the flag
 * and releases them. MainActivity starts and stops the service, and reads running to decide
 * whether to restart it after a permission result.
 */
package com.eltanix.gamify_ias;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.O;
import static android.os.Build.VERSION_CODES.Q;
import static android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.eltanix.lms.R;

import java.util.Arrays;
import java.util.List;

import notification.NotificationBuilder;

import compat.ForegroundServiceStarter;

public final class CallService extends Service {

  public PowerManager.WakeLock wakeLock;

  public WifiManager.WifiLock wifiLock;

  @Override
  public IBinder onBind(Intent intent){
    return null;
  }

  @Override
  public void onDestroy(){
    running = false;
    try {
      // The releases sit inside a try so that a failing release still lets the fields be cleared
      // and super.onDestroy run.
      PowerManager.WakeLock wl = wakeLock;
      if (wl != null && wl.isHeld()) wl.release();
      WifiManager.WifiLock wil = wifiLock;
      if (wil != null && wil.isHeld()) wil.release();
    } catch (Exception ignored) {
    }
    wakeLock = null;
    wifiLock = null;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent i, int flags, int id){
    if (SDK_INT >= O) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      NotificationChannel ch = new NotificationChannel(
              CHANNEL_ID,
              "Ongoing call",
              NotificationManager.IMPORTANCE_LOW
      );
      ch.setDescription("Shown while you are in a class or call");
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }

    Intent openIntent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
    builder.notification.icon = R.drawable.ic_notification;
    builder.color = 0xFFE8641C;
    builder.contentTitle = NotificationBuilder.limitText("Call in progress");
    builder.contentText = NotificationBuilder.limitText("Tap to return to your call");
    builder.category = "call";
    builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
    builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
    builder.showWhen = false;
    builder.contentIntent = pi;
    Notification n = builder.build();

    // The foreground types form a bit mask: media playback from API 29, plus microphone and camera
    // from API 30 but only for a permission that is granted now. For example, on API 30 with only
    // RECORD_AUDIO granted, types becomes MEDIA_PLAYBACK | MICROPHONE.
    int types = 0;
    if (SDK_INT >= Q) {
      types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }
    if (SDK_INT >= 30) {
      if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
        types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      }
      if (checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
        types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
      }
    }

    // Try the full set of service types first, then fall back to the basic one.
    boolean started = false;
    // The second attempt uses media playback alone, so a start rejected for the microphone or
    // camera type can still succeed. When no extra permission was granted, both entries are equal
    // and the same call is simply repeated. Below API 29 the type is never passed.
    for (int t : (List<Integer>) Arrays.asList(new Integer[]{types, SDK_INT >= Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0})) {
      try {
        if (SDK_INT >= UPSIDE_DOWN_CAKE) {
          ForegroundServiceStarter.startForegroundApi34(this, NOTIF_ID, n, t);
        } else if (SDK_INT >= Q) {
          ForegroundServiceStarter.startForegroundApi29(this, NOTIF_ID, n, t);
        } else {
          startForeground(NOTIF_ID, n);
        }
        started = true;
        break;
      } catch (Exception ignored) {
      }
    }

    // If neither attempt succeeded, the service stops itself and running stays unset.
    if (!started) {
      stopSelf();
      return START_NOT_STICKY;
    }

    running = true;

    try {
      // The null checks stop repeated onStartCommand calls, such as the restart after a permission
      // result, from creating second locks.
      if (wakeLock == null) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CALL_TAG);
        wl.setReferenceCounted(false);
        // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, so the wake lock lapses after six
        // hours even if onDestroy never releases it. Because it is not reference-counted, one
        // release frees it.
        wl.acquire(6L * 60L * 60L * 1000L);
        wakeLock = wl;
      }
      if (wifiLock == null) {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL_LOW_LATENCY exists only from API 29, so older devices use the
        // high-performance mode.
        int mode = SDK_INT >= Q
                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        WifiManager.WifiLock wil = wm.createWifiLock(mode, CALL_TAG);
        wil.setReferenceCounted(false);
        wil.acquire();
        wifiLock = wil;
      }
    } catch (Exception ignored) {
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent){
    // Removing the task ends the call service, which runs onDestroy and releases both locks.
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  public static volatile boolean running;
  private static final int NOTIF_ID = 7401;
  private static final String CHANNEL_ID = "ongoing_call";
  private static final String CALL_TAG = "callapp:call";
}
