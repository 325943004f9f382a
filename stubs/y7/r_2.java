// Stand-in for the Flutter engine's method channel on the messenger stand-in.
package y7;

import a5.a_2;
import x7.i_2;

public final class r_2 {
    public final a_2 messenger;
    public final String name;

    public r_2(a_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of calls from Dart. */
    public void b(p handler) {
        messenger.methodHandlers.put(name, handler);
    }

    /** Sends a call to Dart; the Dart side is absent, so no reply comes back. */
    public void invokeMethod(String method, Object arguments, i_2 result) {
        messenger.send(name, method, arguments);
    }
}
