package androidx.lifecycle;

import android.app.Activity;

import app.window.PictureInPictureHandler;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Runs 400 ms after the activity left picture-in-picture: a window that was closed rather than
 * expanded leaves the activity stopped and without focus, and is reported to Dart as dismissed.
 */
public final class c0 implements Runnable {
    public final int id;
    public final PictureInPictureHandler pip;

    public c0(int id, PictureInPictureHandler pip) {
        this.id = id;
        this.pip = pip;
    }

    @Override
    public void run() {
        Activity activity = pip.activity;
        if (activity.isInPictureInPictureMode()) return;
        if (activity.isFinishing() || !activity.hasWindowFocus()) {
            pip.channel.invokeMethod("changed", MapsKt.mapOf(new Pair("inPip", false), new Pair("dismissed", true)), null);
        }
    }
}
