// Stand-in for the Flutter engine's event channel on the messenger stand-in.
package y7;

import a5.a_2;

public final class j_2 {
    public final a_2 messenger;
    public final String name;

    public j_2(a_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the stream handler that Dart's listen reaches. */
    public void a(i_2 streamHandler) {
        messenger.streamHandlers.put(name, streamHandler);
    }
}
