/*
 * Runs the update download as a foreground service driven by intent actions: START or RESUME
 * spawns one "update-download" thread running DownloadRunnable, while CANCEL, PAUSE and RECHECK
 * steer it through shared volatile fields. The command handlers and that thread meet at
 * stopRequested, recheckRequested, the current Downloader, which is cancelled to abort a transfer,
 * and the wakeSignal semaphore that cuts network waits short. Persistent progress lives in the
 * JSON state of UpdateStateStore, read through "status", "url" and "wifiOnly".
 * evaluateAndFinishDownload decides whether a finished file becomes the ready update; it and
 * reportFailure record the outcome, detach the notification so it outlives the service, and call
 * stopSelf.
 */
package com.eltanix.gamify_ias.updater;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;

import app.update.tasks.DownloadReadyLambda;
import app.update.tasks.PausedStatusLambda;
import app.update.tasks.StatusUpdateLambda;

import updater.ApkCheckResult;
import updater.Downloader;
import updater.ReportFailureAction;
import app.updater.UpdateStateStore;

import appupdate.UpdateNotifications;

import compat.ForegroundServiceStarter;

import network.ConnectivityCallback;

import runnables.TaskRunnable;

import utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import packages.PackageInfoUtils;

import workers.DownloadRunnable;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that downloads the update APK, verifies it and publishes progress and
 * results through the update state store and its notifications.
 */
public final class UpdateDownloadService extends Service {
  /**
   * Set true when a download thread is started and false in onDestroy; being static, it can be
   * read without a service instance.
   */
  public static volatile boolean running = false;
  /**
   * Set by cancel, pause and onDestroy, and cleared only just before a new thread starts;
   * waitForNetwork polls it to end its wait.
   */
  public volatile boolean stopRequested = false;
  /**
   * Set by RECHECK together with cancelling the current transfer; nothing in this class clears it.
   */
  public volatile boolean recheckRequested = false;
  /**
   * Starts with no permits; cancel, pause and recheck each release one so a waitForNetwork sleep
   * ends at once. A permit released while nobody waits stays, so the next tryAcquire returns
   * immediately.
   */
  public final Semaphore wakeSignal = new Semaphore(0);
  /**
   * Copied into a local before each cancel call so the null check and the call use the same
   * reference.
   */
  public volatile Downloader downloader;
  public Thread downloadThread;
  public long startedAt;
  public long totalBytes;

  // Handle start, resume, pause, recheck and cancel requests
  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, which the system passes when restarting a sticky service, and an intent
    // without an action are both treated as RESUME.
    String action = intent != null && intent.getAction() != null
        ? intent.getAction()
        : "com.eltanix.updater.RESUME";
    switch (action) {
      case "com.eltanix.updater.CANCEL": {
        stopRequested = true;
        Downloader d = downloader;
        if (d != null) d.cancel();
        wakeSignal.release();
        Thread t = downloadThread;
        // The captured thread is handed to a TaskRunnable on a fresh thread, so onStartCommand
        // returns without waiting for that work.
        new Thread(new TaskRunnable(19, this, t)).start();
        return START_STICKY;
      }
      case "com.eltanix.updater.PAUSE":
        pause("user");
        return START_STICKY;
      case "com.eltanix.updater.RECHECK":
        // Only the current transfer is cancelled and waiters woken; stopRequested stays false, so
        // the download thread is not told to stop.
        recheckRequested = true;
        {
          Downloader d = downloader;
          if (d != null) d.cancel();
        }
        wakeSignal.release();
        return START_STICKY;
      case "com.eltanix.updater.RESUME":
      case "com.eltanix.updater.START":
        break;
      // Unknown actions do nothing but keep the service sticky.
      default:
        return START_STICKY;
    }
    JSONObject prevState = UpdateStateStore.INSTANCE.read(this);
    // If the stored status is neither downloading nor waiting_network, it is set to downloading on
    // this read object so the first progress notification shows a download; nothing here saves it
    // back.
    if (!Arrays.asList(new String[] {"downloading", "waiting_network"}).contains(prevState.optString("status"))) {
      try {
        prevState.put("status", "downloading");
      } catch (JSONException e) {
        throw sneakyThrow(e);
      }
    }

    try {
      Notification progress = UpdateNotifications.buildProgressNotification(this, prevState);
      // The dataSync type constant exists only from API 29, so older releases pass 0 and use the
      // untyped startForeground.
      int dataSyncType =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
              : 0;
      // This runs for every START or RESUME, even when a download thread is already alive, so each
      // such command refreshes the foreground notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ForegroundServiceStarter.startForegroundApi34(this, 7301, progress, dataSyncType);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundServiceStarter.startForegroundApi29(this, 7301, progress, dataSyncType);
      } else {
        startForeground(7301, progress);
      }
    } catch (Exception e) {
      // Foreground start failed; record it so the UI can show why the download stopped.
      UpdateStateStore.INSTANCE.update(this, true, new StatusUpdateLambda(5));
      stopSelf();
      // START_NOT_STICKY keeps the system from restarting a service that could not go foreground.
      return START_NOT_STICKY;
    }

    // Already running
    Thread t = downloadThread;
    // Only one download thread runs at a time; a live thread ends the command here.
    if (t != null && t.isAlive()) return START_STICKY;
    // No pending download?
    JSONObject state = UpdateStateStore.INSTANCE.read(this);
    // No URL means nothing to fetch and "ready" means the file is already verified, so the service
    // stops; DETACH leaves the ready notification shown while REMOVE clears the progress one.
    if (state.optString("url").isEmpty() || Objects.equals(state.optString("status"), "ready")) {
      boolean hasDownload = Objects.equals(state.optString("status"), "ready");
      stopForeground(hasDownload ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
      if (hasDownload) UpdateNotifications.showNotification(this, UpdateStateStore.INSTANCE.read(this));
      stopSelf();
      return START_NOT_STICKY;
    }

    // Cleared before the thread starts so a stop flag left by an earlier cancel or pause does not
    // end the new run at once.
    stopRequested = false;
    running = true;
    Thread thread = new Thread(new DownloadRunnable(2, this), "update-download");
    thread.start();
    downloadThread = thread;
    return START_STICKY;
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  // Stop a running download when the service goes away
  @Override
  public final void onDestroy() {
    Thread t = downloadThread;
    // Only a destruction while the thread is still alive and no stop was requested records
    // StatusUpdateLambda(4); cancel, pause and timeout set stopRequested first and so skip this
    // branch.
    if (t != null && t.isAlive() && !stopRequested) {
      stopRequested = true;
      Downloader d = downloader;
      if (d != null) d.cancel();
      UpdateStateStore.INSTANCE.update(this, true, new StatusUpdateLambda(4));
    }
    running = false;
    super.onDestroy();
  }

  @Override
  public final void onTimeout(int startId, int fgsType) {
    // The system calls this when the foreground-service time limit for the service's type runs out
    // (API 35 and later); the download is paused with reason "timeout".
    pause("timeout");
  }

  /** Verifies the downloaded APK, then marks it ready or reports why it was rejected. */
  public final void evaluateAndFinishDownload(File apk, String sha256)
      throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
    PackageManager pm = getPackageManager();
    // Verify APK is valid
    PackageInfo archiveInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES)
        : pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
    ApkCheckResult result = null;
    // Checks run in order and the first failure wins: unreadable archive, foreign package name,
    // version code not higher, then signing certificates with nothing in common.
    if (archiveInfo == null) {
      result = new ApkCheckResult(
          false,
          "invalid_apk",
          "The downloaded file is not a valid Android app. Tap retry to download it again.",
          null,
          0L,
          24);
    } else if (!Objects.equals(archiveInfo.packageName, getPackageName())) {
      // Verify APK is for our package
      result = new ApkCheckResult(
          false,
          "wrong_package",
          "This release file belongs to a different app (" + archiveInfo.packageName + ").",
          null,
          0L,
          24);
    } else {
      // Verify APK is for newer version
      PackageInfo installedInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
          : pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      long archiveVersionCode = PackageInfoUtils.versionCode(archiveInfo);
      long installedVersionCode = PackageInfoUtils.versionCode(installedInfo);
      // Example: archive code 41 against installed 41 fails as not_newer; the archive must be
      // strictly higher, such as 42.
      if (archiveVersionCode <= installedVersionCode) {
        result = new ApkCheckResult(
            false,
            "not_newer",
            "The downloaded build (" + archiveVersionCode + ") is not newer than the installed build (" + installedVersionCode + "). "
                + "The release's version number needs to be increased.",
            null,
            0L,
            24);
      } else {
        // Verify the signatures share at least one certificate when both are known
        Set<String> archiveSigs = PackageInfoUtils.signatures(archiveInfo);
        Set<String> installedSigs = PackageInfoUtils.signatures(installedInfo);
        // If either certificate set is empty the comparison is skipped and the APK passes; one
        // shared certificate is enough.
        if (!archiveSigs.isEmpty() && !installedSigs.isEmpty()) {
          Set<String> intersection = new LinkedHashSet<>();
          for (String sig : archiveSigs) {
            if (installedSigs.contains(sig)) intersection.add(sig);
          }
          if (intersection.isEmpty()) {
            result = new ApkCheckResult(
                false,
                "signature_mismatch",
                "This update is signed with a different key than the installed app, so Android will refuse it. "
                    + "Uninstall Brightpath once and install the new version manually; future updates will then install in-app.",
                null,
                0L,
                24);
          }
        }
        if (result == null) {
          result = new ApkCheckResult(true, null, null, archiveInfo.versionName, archiveVersionCode, 6);
        }
      }
    }
    // A rejected file is deleted before the failure is recorded, so it is not left on disk.
    if (!result.valid) {
      apk.delete();
      reportFailure(result.errorCode, result.errorMessage);
      return;
    }
    // The state is updated first so the notification shown next is built from the ready state, and
    // DETACH keeps it visible after stopSelf.
    JSONObject nextState = UpdateStateStore.INSTANCE.update(this, true, new DownloadReadyLambda(apk, sha256, result));
    stopForeground(STOP_FOREGROUND_DETACH);
    UpdateNotifications.showNotification(this, nextState);
    stopSelf();
  }

  public final void reportFailure(String erroCode, String errorMessage) {
    JSONObject nextState =
        UpdateStateStore.INSTANCE.update(
            this,
            true,
            new ReportFailureAction(erroCode, errorMessage));
    // The notification is detached so the error message stays after the service stops.
    stopForeground(STOP_FOREGROUND_DETACH);
    UpdateNotifications.showNotification(this, nextState);
    stopSelf();
  }

  // Stop the download and record it as paused
  public final void pause(String reason) {
    stopRequested = true;
    Downloader d = downloader;
    if (d != null) d.cancel();
    wakeSignal.release();
    // A missing status counts as idle; in ready or idle there is no running download, so no paused
    // state is written.
    String status = UpdateStateStore.INSTANCE.read(this).optString("status", "idle");
    if (Arrays.asList(new String[] {"ready", "idle"}).contains(status)) {
      boolean hasDownload = status.equals("ready");
      stopForeground(hasDownload ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
      if (hasDownload) UpdateNotifications.showNotification(this, UpdateStateStore.INSTANCE.read(this));
      stopSelf();
    } else {
      JSONObject nextState =
          UpdateStateStore.INSTANCE.update(this, true, new PausedStatusLambda(reason, 2));
      stopForeground(STOP_FOREGROUND_DETACH);
      UpdateNotifications.showNotification(this, nextState);
      stopSelf();
    }
  }

  // Record a status message and refresh the notification
  public final void publishStatus(String message) {
    // Unlike pause, this records a PausedStatusLambda with argument 3 and leaves the service
    // running.
    UpdateNotifications.showNotification(
        this, UpdateStateStore.INSTANCE.update(this, true, new PausedStatusLambda(message, 3)));
  }

  // Wait for internet before resuming
  public final boolean waitForNetwork() {
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    // wifiOnly adds NOT_METERED to the request; the loop below re-reads the flag on each pass, so
    // a changed setting takes effect during the wait.
    boolean wifiOnly = UpdateStateStore.INSTANCE.read(this).optBoolean("wifiOnly");
    NetworkRequest.Builder netBuilder = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    if (wifiOnly) {
      netBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
    NetworkRequest request = netBuilder.build();
    ConnectivityCallback callback = new ConnectivityCallback(1, this);
    try {
      // A failed registration is ignored; the loop still polls every 15 seconds.
      cm.registerNetworkCallback(request, callback);
    } catch (Throwable ignored) {
    }

    try {
      while (true) {
        if (stopRequested) return false;
        if (NetworkUtils.isConnected(this, UpdateStateStore.INSTANCE.read(this).optBoolean("wifiOnly"))) {
          // Small grace period after network comes back up
          Thread.sleep(1500);
          // Example: if stopRequested is set during the 1.5 second grace sleep, this returns false
          // even though a network is up.
          return !stopRequested;
        }
        // Waits up to 15 seconds; any release of wakeSignal ends the wait early, and the loop
        // re-checks stopRequested and connectivity.
        wakeSignal.tryAcquire(15, TimeUnit.SECONDS);
      }
    } catch (InterruptedException e) {
      // An interrupt is reported as no network, ending the wait.
      return false;
    } finally {
      try {
        // Unregistering is guarded as well, which covers the case where registration itself
        // failed.
        cm.unregisterNetworkCallback(callback);
      } catch (Throwable ignored) {
      }
    }
  }

  // Rethrows a checked exception without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Erasure makes this cast unchecked at runtime, so the checked exception propagates
    // undeclared; the RuntimeException return type only lets callers write throw so the branch
    // ends.
    throw (T) thrown;
  }
}
