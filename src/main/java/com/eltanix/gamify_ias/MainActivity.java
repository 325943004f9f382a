/*
 * Hosts the Flutter engine and links it to native call features. configureFlutterEngine creates
 * the picture-in-picture handler, the updater plugin and two channels, giving each channel a
 * ScreenSecurityHandler with a different index. Later lifecycle callbacks pass new intents,
 * picture-in-picture changes and leave hints to those objects. handleMethodCall answers calls to
 * start or stop CallService and reports Wi-Fi signal strength and the current audio recording
 * state.
 */
package com.eltanix.gamify_ias;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.O;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.lifecycle.c0;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import compat.ServiceStarter;

import embedding.HostActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import y7.o_2;
import y7.r_2;

import app.window.PictureInPictureHandler;
import app.window.ScreenSecurityHandler;

import x7.i_2;

import a5.a_2;

import app.updater.UpdateStateStore;
import app.updater.UpdaterPlugin;

public final class MainActivity extends HostActivity {

  public r_2 systemChannel;
  public r_2 audioChannel;
  public PictureInPictureHandler pipController;
  public UpdaterPlugin intentListener;

  @Override
  public void configureFlutterEngine(a_2 messenger){
    pipController = new PictureInPictureHandler(this, messenger);
    intentListener = new UpdaterPlugin(this, messenger);
    audioChannel = new r_2(messenger, "gamify/audio");
    audioChannel.b(new ScreenSecurityHandler(this, 0));
    systemChannel = new r_2(messenger, "gamify/system");
    systemChannel.b(new ScreenSecurityHandler(this, 1));
    // The launch intent is handled here, once the plugin exists; later intents arrive through
    // onNewIntent.
    intentListener.handleIntent(getIntent());
  }

  @Override
  public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig){
    super.onPictureInPictureModeChanged(inPip, newConfig);
    PictureInPictureHandler handler = pipController;
    if (handler != null) {
      // Tells the Dart side the new mode, with dismissed always false. When leaving
      // picture-in-picture, a follow-up task is posted on the handler 400 ms later.
      handler.channel.invokeMethod("changed", MapsKt.mapOf(new Pair[]{
              new Pair("inPip", inPip),
              new Pair("dismissed", false)
      }), null);
      if (!inPip) {
        handler.handler.postDelayed(new c0(29, handler), 400L);
      }
    }
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
    UpdaterPlugin listener = intentListener;
    // The store's listener list is static, so a destroyed activity's plugin leaves it here.
    if (listener != null) UpdateStateStore.listeners.remove(listener.updateListener);
  }

  @Override
  public void onNewIntent(Intent intent){
      super.onNewIntent(intent);
      UpdaterPlugin listener = intentListener;
      if (listener != null) listener.handleIntent(intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Starting the already running service delivers onStartCommand again, which rechecks
    // RECORD_AUDIO and CAMERA. A permission just granted can therefore add the microphone or
    // camera foreground type. The locks are not recreated, because their fields are already set.
    if (
            com.eltanix.gamify_ias.CallService.running) {
      try {
        Intent intent = new Intent(this, CallService.class);
        if (SDK_INT >= O) ServiceStarter.startForegroundService(this, intent);
        else startService(intent);
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public void onUserLeaveHint(){
    super.onUserLeaveHint();
    PictureInPictureHandler handler = pipController;
    // The leave hint enters picture-in-picture only when the handler is enabled and the device is
    // below API 31.
    if (handler != null && handler.enabled && SDK_INT < 31) {
      handler.enterPip();
    }
  }

  public static final int defaultFlags = 0;

  /**
   * Chooses a branch by the string read from the call, and each branch replies exactly once
   * through result. A string matching no case falls through to notImplemented.
   */
  public static void handleMethodCall(MainActivity host, o_2 call, i_2 result){
    switch (call.a) {
      case "start": {
        boolean ok;
        try {
          Intent i = new Intent(host, CallService.class);
          if (SDK_INT >= O) ServiceStarter.startForegroundService(host, i);
          else host.startService(i);
          // True means only that the start request did not throw; CallService may still stop
          // itself if it cannot reach the foreground.
          ok = true;
        } catch (Exception e) {
          ok = false;
        }
        result.success(ok);
        return;
      }
      case "stop": {
        try {
          host.stopService(new Intent(host, CallService.class));
        } catch (Exception ignored) {
        }
        result.success(null);
        return;
      }
      case "wifiRssi": {
        // The reply stays -127 when the connection info is null or the lookup throws.
        int r = -127;
        try {
          WifiManager wm = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          WifiInfo info = wm.getConnectionInfo();
          if (info != null) r = info.getRssi();
        } catch (Exception ignored) {
        }
        result.success(r);
        return;
      }
      case "audioSituation": {
        Map<?, ?> m;
        try {
          AudioManager am = (AudioManager) host.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
          List<AudioRecordingConfiguration> rs = am.getActiveRecordingConfigurations();
          boolean silenced = false;
          // isClientSilenced exists only from API 29, so older devices always report silenced as
          // false.
          if (SDK_INT >= Build.VERSION_CODES.Q && !rs.isEmpty()) {
            for (AudioRecordingConfiguration c : rs) {
              if (c.isClientSilenced()) {
                silenced = true;
                break;
              }
            }
          }
          m = MapsKt.mapOf(new Pair[]{
                  new Pair("recordings", rs.size()),
                  new Pair("silenced", silenced),
                  new Pair("phoneCall", am.getMode() == AudioManager.MODE_IN_CALL)
          });
        } catch (Exception e) {
          // Any failure yields an empty map instead of an error, so callers must cope with missing
          // keys.
          m = Collections.emptyMap();
        }
        result.success(m);
        return;
      }
    }
    result.notImplemented();
  }

}
