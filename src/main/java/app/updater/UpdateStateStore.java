package app.updater;

import android.content.Context;

import appupdate.UpdaterHolder;

import callbacks.StateListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update state as one JSON object, persisted through UpdaterHolder's store. Every change is
 * told to the listeners.
 */
public final class UpdateStateStore {
    public static final UpdateStateStore INSTANCE = new UpdateStateStore();
    public static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static final String KEY = "state";

    /** The folder that downloads, partial files and the APK live in. */
    public static File updateDir(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "updates");
    }

    /** The stored state, or an empty one. */
    public synchronized JSONObject read(Context context) {
        String saved = UpdaterHolder.getCache(context).get(KEY);
        try {
            return saved == null ? new JSONObject() : new JSONObject(saved);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public synchronized JSONObject update(Context context, boolean notify, Function1 fn) {
        JSONObject state = read(context);
        fn.invoke(state);
        write(context, state, notify);
        return state;
    }

    /** Drops the old state and its files, and stores a fresh one shaped by fn. */
    public synchronized JSONObject save(Context context, Function1 fn) {
        deleteFiles(context);
        JSONObject state = new JSONObject();
        fn.invoke(state);
        write(context, state, true);
        return state;
    }

    public static void reset(Context context) {
        synchronized (INSTANCE) {
            deleteFiles(context);
            INSTANCE.write(context, new JSONObject(), true);
        }
    }

    /** After a successful install: a fresh state telling which version was installed. */
    public static void markInstalled(Context context) {
        INSTANCE.save(context, new StateListener(4, INSTANCE.read(context)));
    }

    public HashMap toMap(JSONObject json) {
        HashMap map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    private void write(Context context, JSONObject state, boolean notify) {
        UpdaterHolder.getCache(context).put(KEY, state.toString());
        if (!notify) return;
        for (StateListener listener : listeners) listener.invoke(state);
    }

    private static void deleteFiles(Context context) {
        File[] files = updateDir(context).listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
