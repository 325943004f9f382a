// Stand-in for the Flutter engine's method call handler.
package y7;

import x7.i_2;

public interface p {
    void onMethodCall(o_2 call, i_2 result);
}
