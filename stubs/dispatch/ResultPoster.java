// Stand-in for Google Play services sign-in's result dispatch: run on the callback's handler, case
// 12 hands the sign-in response to the callback.
package dispatch;

import auth.StatusCallback;
import signin.SignInResponse;

public final class ResultPoster implements Runnable {
    public final StatusCallback callback;
    public final Object result;
    public final int kind;
    public final boolean flag;

    public ResultPoster(StatusCallback callback, Object result, int kind, boolean flag) {
        this.callback = callback;
        this.result = result;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (kind == 12) callback.onSignInResponse((SignInResponse) result);
    }
}
