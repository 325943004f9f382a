/*
 * Acts as a state edit: invoke sets status to "ready" and stores the message and status under
 * installError and installErrorCode in the given JSONObject, leaving other keys unchanged. A null
 * message removes installError.
 */
package updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/** A failed install: the APK is ready again, with the install error and the installer's status. */
public final class InstallFailureAction implements Function1 {
    public final String message;
    public final int status;

    public InstallFailureAction(String message, int status) {
        this.message = message;
        this.status = status;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject state = (JSONObject) obj;
            state.put("status", "ready");
            state.put("installError", message);
            state.put("installErrorCode", status);
            return Unit.INSTANCE;
        } catch (JSONException e) {
            // Function1.invoke cannot throw checked exceptions, so a JSONException from put is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
