/*
 * Builds RemoteAction objects: createRemoteAction passes its four arguments straight to the
 * constructor, and warmUp does nothing.
 */
package app.window;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

public abstract class RemoteActionFactory {
    public static RemoteAction createRemoteAction(Icon icon, String string, String string2, PendingIntent pendingIntent) {
        return new RemoteAction(icon, string, string2, pendingIntent);
    }

    public static void warmUp() {
    }
}
