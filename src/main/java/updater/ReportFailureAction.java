/*
 * A Function1 that edits the JSONObject handed to invoke. It overwrites status, error and
 * errorCode with "failed", the message and the code, then returns Unit.
 */
package updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/** Marks the download as failed with its error code and message. */
public final class ReportFailureAction implements Function1 {
    public final String code;
    public final String message;

    public ReportFailureAction(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            // The argument must be a JSONObject; anything else throws ClassCastException.
            JSONObject state = (JSONObject) obj;
            state.put("status", "failed");
            state.put("error", message);
            state.put("errorCode", code);
            return Unit.INSTANCE;
        } catch (JSONException e) {
            // Rethrown unchecked because invoke cannot declare the checked JSONException that put
            // throws.
            throw new IllegalStateException(e);
        }
    }
}
