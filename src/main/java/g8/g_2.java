/*
 * Forwards the "action" string extra of each broadcast to Dart as an "action" call on the
 * picture-in-picture handler's channel, with no result callback; a missing extra is sent as null.
 */
package g8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.window.PictureInPictureHandler;

/** Receives the picture-in-picture buttons' broadcast and hands the action to Dart. */
public final class g_2 extends BroadcastReceiver {
    public final int id;
    public final PictureInPictureHandler pip;

    public g_2(int id, PictureInPictureHandler pip) {
        this.id = id;
        this.pip = pip;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        pip.channel.invokeMethod("action", intent.getStringExtra("action"), null);
    }
}
