// Stand-in for Google Play services sign-in's callback binder: a kind 0 CallbackStub whose sign-in
// response is handled on its handler's thread.
package auth;

import android.os.Handler;

import ipc.CallbackStub;
import signin.SignInResponse;

public abstract class StatusCallback extends CallbackStub {
    public static final String DESCRIPTOR = "auth.StatusCallback";
    public final Handler handler;

    protected StatusCallback(Handler handler) {
        super();
        this.handler = handler;
        attachInterface(this, DESCRIPTOR);
    }

    public abstract void onSignInResponse(SignInResponse response);
}
