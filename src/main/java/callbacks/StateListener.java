/*
 * Implements both listeners behind one Function1, selected by id: 3 forwards each state change to
 * Dart, and any other id stamps justUpdatedTo. In both cases the argument is the state JSONObject.
 */
package callbacks;

import app.updater.UpdateStateStore;
import app.updater.UpdaterPlugin;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 3: tells Dart each state change on the plugin's event channel; 4: marks a fresh state as just
 * updated to the earlier state's APK version.
 */
public final class StateListener implements Function1 {
    public final int id;
    public final Object target;

    public StateListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        JSONObject state = (JSONObject) obj;
        if (id == 3) {
            UpdaterPlugin plugin = (UpdaterPlugin) target;
            // The top-level map is built now, on the calling thread, so the posted runnable sends
            // the keys as they were at this change.
            Object map = UpdateStateStore.INSTANCE.toMap(state);
            plugin.handler.post(() -> {
                // eventSink is checked on the handler's thread at delivery time; when no listener
                // is attached, the event is dropped.
                if (plugin.eventSink != null) {
                    plugin.eventSink.success(MapsKt.mapOf(new Pair("type", "state"), new Pair("state", map)));
                }
            });
            return Unit.INSTANCE;
        }
        try {
            // target is the state read before the fresh one was made; optString yields "" when
            // apkVersionName is absent.
            state.put("justUpdatedTo", ((JSONObject) target).optString("apkVersionName"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Unit.INSTANCE;
    }
}
