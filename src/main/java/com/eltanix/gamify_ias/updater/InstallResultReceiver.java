/*
 * Handles the status broadcast that PackageInstaller sends for an install session, reading
 * EXTRA_STATUS and treating a missing value as STATUS_FAILURE. Success marks the update installed
 * in UpdateStateStore and cancels notification 7301, the progress notification
 * UpdateDownloadService runs in the foreground. A pending user action tries to launch the system
 * confirmation activity and falls back to a tappable notification. Every other status becomes an
 * InstallFailureAction with a user-facing message, written through UpdateStateStore.
 */
package com.eltanix.gamify_ias.updater;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.eltanix.lms.R;

import notification.NotificationBuilder;
import notification.NotificationPoster;

import updater.InstallFailureAction;
import app.updater.UpdateStateStore;

import appupdate.UpdateNotifications;

/**
 * Receives the result of PackageInstaller sessions. When the user has to confirm the install the
 * confirmation screen is opened (with a notification as fallback); on success the progress
 * notification is cleared; anything else is recorded as a classified install failure.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
  public static final int TYPE;

  static {
    TYPE = 0;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    InstallFailureAction action;
    // A missing EXTRA_STATUS defaults to STATUS_FAILURE, which reaches the generic case of the
    // inner switch below.
    int status =
        intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    switch (status) {
      case PackageInstaller.STATUS_SUCCESS:
        UpdateStateStore.markInstalled(context);
        new NotificationPoster(context).cancel(7301, null);
        return;
      // The typed getParcelableExtra overload exists only from API 33, so older devices use the
      // untyped call and a cast.
      case PackageInstaller.STATUS_PENDING_USER_ACTION: {
        // Try to open the confirmation screen directly
        Intent confirmIntent = android.os.Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without the system's confirmation intent there is nothing to open or wrap in a
        // notification, so the broadcast is dropped and the stored state is left unchanged.
        if (confirmIntent == null) return;
        // A receiver context has no activity task, so NEW_TASK is needed for startActivity to
        // launch from here.
        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          // A successful launch returns before the fallback; any exception from the launch is
          // swallowed and leads to the notification below.
          context.startActivity(confirmIntent);
          return;
        } catch (Exception ignored) {
        }
        // Fall back if unable to start activity directly
        UpdateNotifications.createChannels(context);
        NotificationBuilder builder = new NotificationBuilder(context, "app_update_status");
        builder.notification.icon = R.drawable.ic_notification;
        builder.color = 0xFFE8641C;
        builder.contentTitle = NotificationBuilder.limitText("Finish installing the update");
        builder.contentText = NotificationBuilder.limitText("Tap to confirm the Brightpath update.");
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        // Request code 8 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, replacing the
        // extras of an earlier confirmation intent; Android 12 and later require a mutability flag
        // such as FLAG_IMMUTABLE.
        builder.contentIntent =
            PendingIntent.getActivity(
                context,
                8,
                confirmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = builder.build();
        try {
          // Id 7303 keeps this apart from progress notification 7301; a SecurityException while
          // posting is swallowed so the receiver still returns normally.
          new NotificationPoster(context).post(null, 7303, notification);
        } catch (SecurityException ignored) {
        }
        return;
      }
      default: {
        // The installer's raw message is used only by the generic default case.
        String extra = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String message;
        switch (status) {
          case PackageInstaller.STATUS_FAILURE_BLOCKED:
            message = "Installation was blocked by the device. Check that installing unknown apps is allowed for Brightpath.";
            break;
          case PackageInstaller.STATUS_FAILURE_CONFLICT:
            message = "Android refused the update because it conflicts with the installed app (usually a different signing key). Uninstall Brightpath once and install this version manually.";
            break;
          case PackageInstaller.STATUS_FAILURE_INVALID:
            message = "The update file is invalid. Delete it and download again.";
            break;
          case PackageInstaller.STATUS_FAILURE_ABORTED:
            message = "Installation was cancelled. Tap Install to try again.";
            break;
          case PackageInstaller.STATUS_FAILURE_STORAGE:
            message = "Not enough storage to install the update. Free up some space and tap Install again.";
            break;
          case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
            message = "This update is not compatible with your device.";
            break;
          default:
            // Example: STATUS_FAILURE with a missing or empty message gives "Installation
            // failed.", while a non-empty message is appended after ": ".
            message = "Installation failed" + ((extra != null && !extra.isEmpty()) ? (": " + extra) : ".");
            break;
        }
        action = new InstallFailureAction(message, status);
        break;
      }
    }
    // Only the failure path reaches here, because the success and user-action branches return
    // earlier, so action is always assigned.
    UpdateStateStore.INSTANCE.update(context, true, action);
  }
}
