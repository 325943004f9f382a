// Stand-in for the Flutter engine's method result: it keeps the reply that Java gives to a call
// from Dart, and tells an optional listener once the reply is there.
package x7;

import org.json.JSONObject;

public class i_2 {
    public volatile boolean replied;
    public volatile boolean notImplemented;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile Runnable onReply;

    public void success(Object result) {
        value = result;
        finish();
    }

    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        finish();
    }

    public void notImplemented() {
        notImplemented = true;
        finish();
    }

    private void finish() {
        replied = true;
        Runnable r = onReply;
        if (r != null) r.run();
    }

    @Override
    public String toString() {
        if (!replied) return "pending";
        if (notImplemented) return "notImplemented";
        if (errorCode != null) return "error " + errorCode + " " + errorMessage;
        return "success " + JSONObject.wrap(value);
    }
}
