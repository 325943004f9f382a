// Stand-in for the Flutter engine's event sink: each event goes to the messenger as sent to Dart.
package y7;

import a5.a_2;

public final class h_2 {
    public final a_2 messenger;
    public final String channel;

    public h_2(a_2 messenger, String channel) {
        this.messenger = messenger;
        this.channel = channel;
    }

    public void success(Object event) {
        messenger.send(channel, "event", event);
    }
}
