// Stand-in for the Flutter engine's binary messenger (the engine and its Dart side are not here).
// It keeps the handlers that Java registers by channel name, lets a caller play the Dart side
// (call a method, listen to an event channel) and records, in order, what Java sends to Dart.
package a5;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import x7.i_2;
import y7.h_2;
import y7.o_2;
import y7.p;

public final class a_2 {
    /** Receives each message that Java sends to Dart, as it is sent. */
    public interface Listener {
        void onMessage(String channel, String method, Object arguments);
    }

    public final Map<String, p> methodHandlers = new ConcurrentHashMap<>();
    public final Map<String, y7.i_2> streamHandlers = new ConcurrentHashMap<>();
    /** Each entry: channel, method ("event" for an event channel), arguments. */
    public final List<Object[]> sent = new CopyOnWriteArrayList<>();
    public volatile Listener listener;

    /** Dart calls a method on a channel; the returned result keeps the reply once it is given. */
    public i_2 call(String channel, String method, Object arguments) {
        i_2 result = new i_2();
        p handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(new o_2(method, arguments), result);
            } catch (RuntimeException e) {
                // As the engine's method channel does, a call that throws answers an error.
                result.error("error", e.getMessage(), null);
            }
        }
        return result;
    }

    /** Dart starts listening to an event channel; returns false when nothing serves it. */
    public boolean listen(String channel) {
        y7.i_2 handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(null, new h_2(this, channel));
        return true;
    }

    public void send(String channel, String method, Object arguments) {
        sent.add(new Object[] {channel, method, arguments});
        Listener l = listener;
        if (l != null) l.onMessage(channel, method, arguments);
    }
}
