/*
 * Handles method calls in one of two ways chosen by kind. Kind 0 forwards every call to
 * MainActivity.handleMethodCall. Any other kind toggles the secure flag on the activity's window:
 * "enable" adds it and "disable" clears it, each answering true, and any other method gets
 * notImplemented.
 */
package app.window;

import com.eltanix.gamify_ias.MainActivity;

import x7.i_2;

import y7.o_2;
import y7.p;

public final class ScreenSecurityHandler implements p {

    public final int kind;
    public final MainActivity activity;

    public ScreenSecurityHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(o_2 call, i_2 result) {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                MainActivity.handleMethodCall(mainActivity, call, (i_2) result);
                break;
            default:
                int i2 = MainActivity.defaultFlags;
                String str = call.a;
                // 8192 is WindowManager.LayoutParams.FLAG_SECURE
                if (str.equals("enable")) {
                    // With the secure flag set, the system keeps the window's content out of
                    // screenshots and off non-secure displays.
                    mainActivity.getWindow().addFlags(8192);
                    ((i_2) result).success(Boolean.TRUE);
                    break;
                } else if (str.equals("disable")) {
                    mainActivity.getWindow().clearFlags(8192);
                    ((i_2) result).success(Boolean.TRUE);
                    break;
                } else {
                    ((i_2) result).notImplemented();
                    break;
                }
        }
    }
}
