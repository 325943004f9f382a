/*
 * Builds and posts the single notification that shows app-update state, driven by a JSON status
 * object. showNotification calls buildProgressNotification, which first makes sure both channels
 * exist. It then maps the status string to a layout: installing, verifying, waiting for network,
 * downloading, paused, ready, or failed for anything else. Actions are pending intents that either
 * reopen MainActivity with an updater action extra or send PAUSE, CANCEL or RESUME to
 * UpdateDownloadService. Small helpers cover byte formatting, an instant-app check cached in
 * static fields, a file move that reports failure as false, and Notification.Builder setters.
 */
package appupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.eltanix.gamify_ias.MainActivity;
import com.eltanix.gamify_ias.updater.UpdateDownloadService;
import com.eltanix.lms.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import kotlin.collections.SetsKt;

import notification.ExpandedTextStyle;
import notification.NotificationBuilder;
import notification.NotificationPoster;

import org.json.JSONObject;

public abstract class UpdateNotifications {
    private static final String ACTION_INSTALL = "install";
    private static final String ACTION_OPEN_UPDATES = "open_updates";
    private static final String ACTION_RESUME = "com.eltanix.updater.RESUME";
    private static final String CHANNEL_PROGRESS = "app_update_progress";
    private static final String CHANNEL_STATUS = "app_update_status";
    public static final int NOTIFICATION_ID = 7301;
    public static Context appContext;
    public static Boolean instantAppCache;

    /**
     * Opens MainActivity with str in the gamify_updater_action extra; callers pass distinct
     * request codes so each action gets its own pending intent.
     */
    public static PendingIntent createMainPendingIntent(int requestCode, Context context, String str) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("gamify_updater_action", str);
        intent.addFlags(805306368);
        PendingIntent activity = PendingIntent.getActivity(context, requestCode, intent, 201326592);
        activity.getClass();
        return activity;
    }

    /**
     * Every json field is optional: through JSONObject's opt methods, missing numbers read as 0
     * and missing strings as empty.
     */
    public static Notification buildProgressNotification(Context context, JSONObject json) {
        String versionSuffix;
        context.getClass();
        createChannels(context);
        String status = json.optString("status");
        String version = json.optString("version");
        version.getClass();
        if (version.length() == 0) {
            versionSuffix = "";
        } else {
            // A version of "2.1" gives the suffix " v2.1", which is appended to titles; an empty
            // version adds nothing.
            versionSuffix = " v".concat(version);
        }
        long downloaded = json.optLong("downloaded");
        long total = json.optLong("total");
        boolean indeterminate = true;
        // Only a positive total enables the "of" text, a percentage and a determinate bar; with a
        // total of 0 or less, percent stays 0.
        int totalSign = total < 0 ? -1 : total == 0 ? 0 : 1;
        String progressText = formatBytes(downloaded);
        if (totalSign > 0) {
            progressText = progressText + " of " + formatBytes(total);
        }
        int percent = 0;
        if (totalSign > 0) {
            // Integer division truncates: 524288 bytes of 2097152 gives 25, and 999 of 1000 gives
            // 99 rather than rounding up.
            percent = (int) ((downloaded * 100) / total);
        }
        String[] strArr = {"waiting_network", "downloading", "verifying", "installing"};
        if (totalSign > 0) {
            indeterminate = false;
        }
        // Active states go to the progress channel; paused, ready and any other status use the
        // status channel.
        NotificationBuilder builder = new NotificationBuilder(context, SetsKt.setOf(strArr).contains(status) ? CHANNEL_PROGRESS : CHANNEL_STATUS);
        builder.notification.icon = R.drawable.ic_notification;
        builder.color = -1547236;
        builder.setFlag(8, true);
        builder.showWhen = false;
        builder.category = "progress";
        builder.contentIntent = createMainPendingIntent(1, context, ACTION_OPEN_UPDATES);
        // A state of -1 marks an unrecognised status, which falls through to the failed layout
        // below.
        int state = -1;
        if ("installing".equals(status)) {
            state = 0;
        } else if ("verifying".equals(status)) {
            state = 1;
        } else if ("waiting_network".equals(status)) {
            state = 2;
        } else if ("downloading".equals(status)) {
            state = 3;
        } else if ("paused".equals(status)) {
            state = 4;
        } else if ("ready".equals(status)) {
            state = 5;
        }
        if (state == 0) {
            builder.contentTitle = NotificationBuilder.limitText("Installing update".concat(versionSuffix));
            builder.setProgress(0, 0, true);
        } else if (state != 1) {
            if (state == 2) {
                builder.contentTitle = NotificationBuilder.limitText(json.optBoolean("wifiOnly") ? "Update waiting for Wi-Fi" : "Update waiting for network");
                builder.contentText = NotificationBuilder.limitText(progressText + " · resumes automatically");
                builder.subText = NotificationBuilder.limitText(percent + "%");
                builder.setProgress(100, percent, false);
                builder.setFlag(2, true);
                // Pause and Cancel use request codes 2 and 3 here and in the downloading layout,
                // so both layouts share the same two pending intents.
                builder.addAction(0, createServicePendingIntent(2, context, "com.eltanix.updater.PAUSE"), "Pause");
                builder.addAction(0, createServicePendingIntent(3, context, "com.eltanix.updater.CANCEL"), "Cancel");
            } else if (state == 3) {
                long speed = json.optLong("speed");
                // Parts are joined with " · ", for example "5.0 MB of 20 MB · 512 KB/s"; speed and
                // eta are left out when they are not positive.
                ArrayList list = new ArrayList<>(Arrays.asList(new String[]{progressText}));
                if (speed > 0) {
                    list.add(formatBytes(speed) + "/s");
                }
                long eta = json.optLong("eta");
                String str = null;
                if (eta > 0) {
                    // eta is in seconds: 45 gives "45s left", 125 gives "2m 5s left", and 3725
                    // gives "1h 2m left", dropping the leftover seconds.
                    if (eta < 60) {
                        str = eta + "s left";
                    } else if (eta < 3600) {
                        str = (eta / 60) + "m " + (eta % 60) + "s left";
                    } else {
                        str = (eta / 3600) + "h " + ((eta % 3600) / 60) + "m left";
                    }
                }
                if (str != null) {
                    list.add(str);
                }
                builder.contentTitle = NotificationBuilder.limitText("Downloading update".concat(versionSuffix));
                builder.contentText = NotificationBuilder.limitText(String.join(" · ", list));
                builder.subText = NotificationBuilder.limitText(percent + "%");
                // Only this layout uses indeterminate, so a download with an unknown total shows
                // an indeterminate bar instead of one stuck at 0%.
                builder.setProgress(100, percent, indeterminate);
                builder.setFlag(2, true);
                builder.addAction(0, createServicePendingIntent(2, context, "com.eltanix.updater.PAUSE"), "Pause");
                builder.addAction(0, createServicePendingIntent(3, context, "com.eltanix.updater.CANCEL"), "Cancel");
            } else if (state == 4) {
                builder.contentTitle = NotificationBuilder.limitText("Update paused".concat(versionSuffix));
                builder.contentText = NotificationBuilder.limitText(progressText + " · " + percent + "%");
                builder.setProgress(100, percent, false);
                // Resume uses request code 4, the same as Retry in the failed layout. On API 26
                // and above it goes through the foreground-service path of
                // createServicePendingIntent.
                builder.addAction(0, createServicePendingIntent(4, context, "com.eltanix.updater.RESUME"), "Resume");
                builder.addAction(0, createServicePendingIntent(3, context, "com.eltanix.updater.CANCEL"), "Cancel");
            } else if (state != 5) {
                builder.contentTitle = NotificationBuilder.limitText("Update failed");
                // The short text falls back to a generic message when error is absent, while the
                // expanded text uses the raw error, which is empty in that case.
                builder.contentText = NotificationBuilder.limitText(json.optString("error", "The update could not be downloaded."));
                ExpandedTextStyle style = new ExpandedTextStyle(0);
                style.bigText = NotificationBuilder.limitText(json.optString("error"));
                builder.setStyle(style);
                builder.category = "err";
                builder.setFlag(16, true);
                builder.addAction(0, createServicePendingIntent(4, context, "com.eltanix.updater.RESUME"), "Retry");
            } else {
                builder.contentTitle = NotificationBuilder.limitText("Update ready to install");
                builder.contentText = NotificationBuilder.limitText("Studyloop" + versionSuffix + " is downloaded. Tap to install.");
                builder.category = "status";
                builder.setFlag(16, true);
                // Both the tap target and the Install button ask MainActivity to install; request
                // codes 5 and 6 keep them as separate pending intents.
                builder.contentIntent = createMainPendingIntent(5, context, ACTION_INSTALL);
                builder.addAction(0, createMainPendingIntent(6, context, ACTION_INSTALL), "Install");
            }
        } else {
            // This is the verifying layout (state 1); its bar is indeterminate because no
            // percentage is shown.
            builder.contentTitle = NotificationBuilder.limitText("Verifying update".concat(versionSuffix));
            builder.contentText = NotificationBuilder.limitText("Checking the download is intact");
            builder.setProgress(0, 0, true);
            builder.setFlag(2, true);
        }
        Notification notification = builder.build();
        notification.getClass();
        return notification;
    }

    /**
     * Sizes step by 1024: 500 gives "500 B", 2048 gives "2 KB", and 5242880 gives "5.0 MB". MB
     * values get one decimal below 10 and none above, and anything from 1024 MB up gets two
     * decimals in GB. Locale.US keeps the decimal separator a dot.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kilobytes = ((double) bytes) / 1024.0d;
        if (kilobytes < 1024.0d) {
            return String.format(Locale.US, "%.0f KB", Arrays.copyOf(new Object[]{Double.valueOf(kilobytes)}, 1));
        }
        double megabytes = kilobytes / 1024.0d;
        if (megabytes < 1024.0d) {
            return String.format(Locale.US, megabytes < 10.0d ? "%.1f MB" : "%.0f MB", Arrays.copyOf(new Object[]{Double.valueOf(megabytes)}, 1));
        }
        return String.format(Locale.US, "%.2f GB", Arrays.copyOf(new Object[]{Double.valueOf(megabytes / 1024.0d)}, 1));
    }

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    // HDR type 1 on the default display
    public static boolean supportsDolbyVision(Context context) {
        // Any missing piece (no display service, no display 0, a non-HDR display, or no HDR
        // capabilities) yields false.
        DisplayManager displayManager = (DisplayManager) context.getSystemService("display");
        Display display;
        if (displayManager != null) {
            display = displayManager.getDisplay(0);
        } else {
            display = null;
        }
        if (display != null && display.isHdr()) {
            Display.HdrCapabilities hdrCapabilities = display.getHdrCapabilities();
            if (hdrCapabilities == null) {
                return false;
            }
            int[] supportedHdrTypes = hdrCapabilities.getSupportedHdrTypes();
            for (int hdrType : supportedHdrTypes) {
                if (hdrType == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on every notification build. Below API 26 there are no channels to create, so nothing
     * happens. The progress channel hides its badge, while the status channel keeps the default.
     */
    public static void createChannels(Context context) {
        context.getClass();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_PROGRESS, "App update downloads", 2);
            notificationChannel.setDescription("Progress of Studyloop update downloads");
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationChannel notificationChannel2 = new NotificationChannel(CHANNEL_STATUS, "App updates", 3);
            notificationChannel2.setDescription("Update ready to install, installed or failed");
            notificationManager.createNotificationChannel(notificationChannel2);
        }
    }

    // Result is cached per application context
    public static synchronized boolean isInstantApp(Context context) {
        // The cached answer is reused only when it was computed for this same application context
        // object; any other context recomputes it.
        Context applicationContext = context.getApplicationContext();
        Context cachedContext = appContext;
        if (cachedContext != null) {
            Boolean cached = instantAppCache;
            if (cached != null && cachedContext == applicationContext) {
                return cached;
            }
        }
        // The cache is cleared before recomputing so that, if the lookup throws, the next call
        // recomputes instead of returning the previous context's value.
        instantAppCache = null;
        if (Build.VERSION.SDK_INT >= 26) {
            instantAppCache = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                // Below API 26 the app counts as instant when this runtime class can be loaded
                // through the context's class loader.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                instantAppCache = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                instantAppCache = Boolean.FALSE;
            }
        }
        appContext = applicationContext;
        return instantAppCache;
    }

    /**
     * Replaces any existing target and returns false only on IOException; other exceptions
     * propagate to the caller.
     */
    public static boolean moveReplacing(File source, File target) {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, null, null, 2);
    }

    /**
     * Only the RESUME action on API 26 and above is wrapped with getForegroundService; PAUSE,
     * CANCEL and older API levels use getService.
     */
    public static PendingIntent createServicePendingIntent(int requestCode, Context context, String str) {
        Intent action = new Intent(context, UpdateDownloadService.class).setAction(str);
        action.getClass();
        if (!str.equals(ACTION_RESUME) || Build.VERSION.SDK_INT < 26) {
            PendingIntent service = PendingIntent.getService(context, requestCode, action, 201326592);
            service.getClass();
            return service;
        }
        PendingIntent foregroundService = PendingIntent.getForegroundService(context, requestCode, action, 201326592);
        foregroundService.getClass();
        return foregroundService;
    }

    public static void setBadgeIconNone(Notification.Builder builder) {
        builder.setBadgeIconType(0);
    }

    public static void setColorized(Notification.Builder builder, boolean colorized) {
        builder.setColorized(colorized);
    }

    public static void setGroupAlertBehavior(Notification.Builder builder, int behavior) {
        builder.setGroupAlertBehavior(behavior);
    }

    public static void clearSettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void setShortcutId(Notification.Builder builder, String shortcutId) {
        builder.setShortcutId(shortcutId);
    }

    public static void setTimeoutAfter(Notification.Builder builder, long durationMs) {
        builder.setTimeoutAfter(durationMs);
    }

    /**
     * Posts under the fixed NOTIFICATION_ID with a null tag on every call, so every status update
     * targets one notification. A SecurityException from posting is swallowed, and nothing is
     * shown.
     */
    public static void showNotification(Context context, JSONObject json) {
        context.getClass();
        Notification notification = buildProgressNotification(context, json);
        try {
            new NotificationPoster(context).post(null, NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
        }
    }
}
