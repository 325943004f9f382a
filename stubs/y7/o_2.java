// Stand-in for the Flutter engine's method call: field a is the method name, a(key) an argument
// of a map.
package y7;

import java.util.Map;

public final class o_2 {
    public final String a;
    public final Object b;

    public o_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    public Object a(String key) {
        return b instanceof Map ? ((Map<?, ?>) b).get(key) : null;
    }
}
