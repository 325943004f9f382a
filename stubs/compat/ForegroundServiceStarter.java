// Stand-in for AndroidX core's compat foreground start with a service type (API 29 and 34).
package compat;

import android.app.Notification;
import android.app.Service;

public final class ForegroundServiceStarter {
    private ForegroundServiceStarter() {
    }

    public static void startForegroundApi34(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startForegroundApi29(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
