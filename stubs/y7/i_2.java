// Stand-in for the Flutter engine's event channel stream handler.
package y7;

public interface i_2 {
    void onListen(Object arguments, h_2 events);

    void onCancel(Object arguments);
}
