/*
 * Runs after the app's own package has been replaced and ignores any other action. It checks
 * whether the stored status was "ready" or "installing" before overwriting the state with a
 * PausedStatusLambda built from the new versionName. It then cancels progress notification 7301,
 * and only when that update was in progress it posts an "updated" notice that opens the main
 * screen with "open_updates".
 */
package com.eltanix.gamify_ias.updater;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltanix.lms.R;

import app.update.tasks.PausedStatusLambda;

import app.updater.UpdateStateStore;

import appupdate.UpdateNotifications;

import notification.NotificationBuilder;
import notification.NotificationPoster;

import java.util.Arrays;
import java.util.Objects;

/** Fires after our own package has been replaced on disk - confirms the install. */
public final class PackageReplacedReceiver extends BroadcastReceiver {
  public static final int TYPE;

  static {
    TYPE = 0;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (!Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) return;
    // Read before the save below, because that save replaces the status this check depends on.
    boolean wasInstalling =
        Arrays.asList(new String[] {"ready", "installing"}).contains(UpdateStateStore.INSTANCE.read(context).optString("status"));
    String version;
    try {
      // Any failure looking up the versionName, and a null name, leave version as an empty string.
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Throwable e) {
      version = null;
    }
    if (version == null) version = "";
    UpdateStateStore.INSTANCE.save(context, new PausedStatusLambda(version, 1));
    new NotificationPoster(context).cancel(7301, null);
    if (wasInstalling) {
      UpdateNotifications.createChannels(context);
      // Example: version "2.4.0" gives "v2.4.0"; an empty version gives "the latest version".
      String target = version.isEmpty() ? "the latest version" : ("v" + version);
      NotificationBuilder builder = new NotificationBuilder(context, "app_update_status");
      builder.notification.icon = R.drawable.ic_notification;
      builder.color = 0xFFE8641C;
      builder.contentTitle = NotificationBuilder.limitText("Brightpath updated");
      builder.contentText =
          NotificationBuilder.limitText("You're on " + target + ". Tap to open and see what's new.");
      builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
      builder.contentIntent = UpdateNotifications.createMainPendingIntent(7, context, "open_updates");
      Notification notification = builder.build();
      try {
        // Id 7302 keeps this notice apart from the progress and confirmation notifications; a
        // SecurityException while posting is ignored.
        new NotificationPoster(context).post(null, 7302, notification);
      } catch (SecurityException ignored) {
      }
    }
  }
}
