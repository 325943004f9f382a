/*
 * Drains Robolectric's recorded service starts and stops and applies them to ServiceControllers
 * kept in running, one per service class. pump repeats until a pass changes nothing, because
 * starting or destroying a service can request more starts or stops. get gives callers the live
 * instance of a class, or null.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The Android system's part that Robolectric leaves undone: a requested service start runs the
 * service (one instance per class; later starts reach it), and stopService or stopSelf destroys it.
 */
public final class ServiceHost {
    public final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Increases across all starts, so each onStartCommand gets a distinct id, starting at 1.
     */
    private int startId;

    /** Carries out the starts and stops requested since the last call. */
    public void pump() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean again = true;
        while (again) {
            again = false;
            Intent intent;
            while ((intent = app.getNextStoppedService()) != null) destroy(Class.forName(intent.getComponent().getClassName()));
            while ((intent = app.getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = running.get(type);
                // The service is created only on its first start; later starts go through
                // onStartCommand on the same instance.
                if (controller == null) running.put(type, controller = Robolectric.buildService(type, intent).create());
                controller.withIntent(intent).startCommand(0, ++startId);
                again = true;
            }
            // The keys are copied first, because destroy removes entries from running during the
            // loop.
            for (Class<?> type : running.keySet().toArray(new Class<?>[0])) {
                if (shadowOf(running.get(type).get()).isStoppedBySelf()) {
                    destroy(type);
                    again = true;
                }
            }
        }
    }

    public Service get(Class<?> type) {
        ServiceController<? extends Service> controller = running.get(type);
        return controller == null ? null : controller.get();
    }

    private void destroy(Class<?> type) {
        ServiceController<? extends Service> controller = running.remove(type);
        if (controller != null) controller.destroy();
    }
}
