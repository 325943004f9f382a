/*
 * Lazily creates one ContextStore shared by all callers, locking on INSTANCE so concurrent first
 * calls build only one. The store uses the application context when there is one, otherwise the
 * given context. After the first call, the context argument is ignored.
 */
package appupdate;

import android.content.Context;

import storage.ContextStore;

public final class UpdaterHolder {
    public static final UpdaterHolder INSTANCE;
    public ContextStore cache;

    static {
        UpdaterHolder updaterHolder = new UpdaterHolder();
        updaterHolder.cache = null;
        INSTANCE = updaterHolder;
    }

    public static ContextStore getCache(Context context) {
        ContextStore store;
        UpdaterHolder updaterHolder = INSTANCE;
        synchronized (updaterHolder) {
            if (updaterHolder.cache == null) {
                Context context2 = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                updaterHolder.cache = new ContextStore(context2, false);
            }
            store = updaterHolder.cache;
        }
        return store;
    }
}
