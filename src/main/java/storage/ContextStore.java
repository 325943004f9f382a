/*
 * Treats the private "gamify_updater" preferences as a string map: get returns null for a missing
 * key, and put with a null value removes the key. Whether writes block is fixed at construction.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/** Key-value strings kept in the context's private preferences; synchronous writes commit at once. */
public final class ContextStore {
    private final SharedPreferences preferences;
    private final boolean synchronous;

    public ContextStore(Context context, boolean synchronous) {
        this.preferences = context.getSharedPreferences("gamify_updater", Context.MODE_PRIVATE);
        this.synchronous = synchronous;
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        SharedPreferences.Editor editor = value == null ? preferences.edit().remove(key) : preferences.edit().putString(key, value);
        // commit writes to disk before returning; apply updates memory at once and writes in the
        // background.
        if (synchronous) editor.commit();
        else editor.apply();
    }
}
