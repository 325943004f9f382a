/*
 * Connects the "gamify/pip" method channel to Android Picture-in-Picture for the host activity.
 * The constructor creates the channel and, on API 26 and above, registers pipReceiver for ACTION
 * broadcasts. handleMethodCall answers "supported", "configure", "enter" and "close"; "configure"
 * stores four flags that buildParams later reads to pick the aspect ratio and the window's
 * buttons. Each button is a broadcast PendingIntent of ACTION, limited to this app's package and
 * carrying an "action" extra of "mic" or "leave", so it matches the filter registered in the
 * constructor.
 */
package app.window;

import a5.a_2;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;

import com.eltanix.gamify_ias.MainActivity;
import com.eltanix.lms.R;

import g8.g_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import embedding.HostActivity;

import t0.c_2;

import x7.i_2;

import y7.o_2;
import y7.r_2;

/**
 * Manages Picture-in-Picture (Android 8.0 / API 26+)
 * Also handles remote actions.
 */
public final class PictureInPictureHandler {
    public static final String ACTION = "com.eltanix.gamify_ias.PIP_ACTION";
    public static final String ACTION_MIC = "mic";
    public static final String ACTION_LEAVE = "leave";
    public final HostActivity activity;
    public final r_2 channel;
    public final Handler handler;
    public final g_2 pipReceiver;
    /**
     * Set to true only when the constructor actually registered the receiver, which happens on API
     * 26 and above.
     */
    public boolean receiverRegistered;
    /**
     * These flags start false except micAllowed; "configure" overwrites all four and buildParams
     * reads them.
     */
    public boolean enabled;
    public boolean landscape;
    public boolean micOn;
    public boolean micAllowed;

    public PictureInPictureHandler(MainActivity activity, a_2 messenger) {
        this.activity = activity;
        this.channel = new r_2(messenger, "gamify/pip");
        this.handler = new Handler(Looper.getMainLooper());
        // Defaults to true, so the mic button is offered until "configure" says otherwise.
        this.micAllowed = true;
        this.pipReceiver = new g_2(3, this);
        channel.b(new c_2(6, this));
        if (Build.VERSION.SDK_INT >= 26) {
            IntentFilter intentFilter = new IntentFilter(ACTION);
            // 4 is Context.RECEIVER_NOT_EXPORTED
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(pipReceiver, intentFilter, 4);
            } else {
                activity.registerReceiver(pipReceiver, intentFilter);
            }
            receiverRegistered = true;
        }
    }

    public static void handleMethodCall(PictureInPictureHandler handler, o_2 call, i_2 result) {
        Activity activity = handler.activity;
        String str = call.a;
        boolean flag = true;
        switch (str) {
            case "supported":
                result.success(Boolean.valueOf(handler.isPipSupported()));
                return;
            case "configure":
                Boolean bool = (Boolean) call.a("enabled");
                // A missing or null key falls back to false, except micAllowed, which falls back
                // to true through flag.
                handler.enabled = bool != null ? bool.booleanValue() : false;
                Boolean bool2 = (Boolean) call.a("landscape");
                handler.landscape = bool2 != null ? bool2.booleanValue() : false;
                Boolean bool3 = (Boolean) call.a("micOn");
                handler.micOn = bool3 != null ? bool3.booleanValue() : false;
                Boolean bool4 = (Boolean) call.a("micAllowed");
                handler.micAllowed = bool4 != null ? bool4.booleanValue() : flag;
                // The new params are pushed to the activity at once so its buttons and auto-enter
                // match the new state; any failure is ignored and the caller still gets
                // success(null).
                if (handler.isPipSupported()) {
                    try {
                        PictureInPictureParams pictureInPictureParamsBuildParams = handler.buildParams();
                        if (pictureInPictureParamsBuildParams != null) {
                            activity.setPictureInPictureParams(pictureInPictureParamsBuildParams);
                        }
                    } catch (Exception unused) {
                    }
                }
                result.success(null);
                return;
            case "enter":
                result.success(Boolean.valueOf(handler.enterPip()));
                return;
            case "close":
                // Only acts while in PiP; moveTaskToBack(true) sends the task back even when this
                // activity is not its root, and errors are ignored.
                if (activity.isInPictureInPictureMode()) {
                    try {
                        activity.moveTaskToBack(flag);
                    } catch (Exception unused2) {
                    }
                }
                result.success(null);
                return;
        }
        // Any other method name reaches here.
        result.notImplemented();
    }

    public final RemoteAction newAction(int iconRes, int requestCode, String action, String label) {
        Intent intentPutExtra = new Intent(ACTION).setPackage(activity.getPackageName()).putExtra("action", action);
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        PendingIntent broadcast = PendingIntent.getBroadcast(activity, requestCode, intentPutExtra, 201326592);
        RemoteActionFactory.warmUp();
        return RemoteActionFactory.createRemoteAction(Icon.createWithResource(activity, iconRes), label, label, broadcast);
    }

    public final boolean enterPip() {
        // Returns false without building anything when PiP is disabled or unsupported; exceptions
        // thrown by the system call also yield false.
        if (!this.enabled || !isPipSupported()) {
            return false;
        }
        try {
            PictureInPictureParams pictureInPictureParamsBuildParams = buildParams();
            if (pictureInPictureParamsBuildParams == null) {
                return false;
            }
            return this.activity.enterPictureInPictureMode(pictureInPictureParamsBuildParams);
        } catch (Exception unused) {
            return false;
        }
    }

    public final PictureInPictureParams buildParams() {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        // For example, landscape true gives a 16:9 window, and false gives a 3:4 portrait one.
        PictureInPictureParams.Builder aspectRatio = new PictureInPictureParams.Builder().setAspectRatio(this.landscape ? new Rational(16, 9) : new Rational(3, 4));
        List list = Collections.emptyList();
        if (Build.VERSION.SDK_INT >= 26) {
            ArrayList arrayList = new ArrayList();
            // The mic button appears if the mic is allowed or currently on, so a live mic can
            // still be muted. micOn true shows the mic icon labelled "Mute", false shows the
            // mic-off icon labelled "Unmute"; the leave button is always added.
            if (this.micAllowed || this.micOn) {
                arrayList.add(newAction(this.micOn ? R.drawable.ic_pip_mic : R.drawable.ic_pip_mic_off, 1, ACTION_MIC, this.micOn ? "Mute" : "Unmute"));
            }
            arrayList.add(newAction(R.drawable.ic_pip_call_end, 2, ACTION_LEAVE, "Leave call"));
            list = arrayList;
        }
        aspectRatio.setActions(list);
        // From API 31, auto-enter follows enabled, so the system can switch to PiP on its own when
        // the user leaves the activity.
        if (Build.VERSION.SDK_INT >= 31) {
            aspectRatio.setAutoEnterEnabled(this.enabled).setSeamlessResizeEnabled(false);
        }
        return aspectRatio.build();
    }

    public final boolean isPipSupported() {
        // Requires both API 26 and the system's picture-in-picture feature.
        return Build.VERSION.SDK_INT >= 26 && this.activity.getPackageManager().hasSystemFeature("android.software.picture_in_picture");
    }

}
