// Stand-in for AndroidX DataStore's mutable preferences: a map from key to value.
package f0;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class b_2 {
    private final Map<d_2, Object> values = new LinkedHashMap<>();

    /** A snapshot of the values, so callers may change the preferences while they iterate. */
    public Map<d_2, Object> a() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public void d(d_2 key) {
        values.remove(key);
    }

    public void f(d_2 key, Object value) {
        values.put(key, value);
    }
}
