// Stand-in for AndroidX core's notification manager wrapper: posts and cancels through the
// platform NotificationManager.
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationPoster {
    public final NotificationManager manager;

    public NotificationPoster(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancel(int id, String tag) {
        manager.cancel(tag, id);
    }

    public void post(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
