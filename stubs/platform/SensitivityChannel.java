// Stand-in for the Flutter engine's content sensitivity channel "flutter/sensitivecontent": it
// hands Dart's calls to the controller that registers itself here.
package platform;

import a5.a_2;
import android.os.Build;

import view.sensitivity.SensitivityController;
import x7.i_2;
import y7.o_2;
import y7.p;
import y7.r_2;

public final class SensitivityChannel implements p {
    public SensitivityController controller;

    public SensitivityChannel(a_2 messenger) {
        new r_2(messenger, "flutter/sensitivecontent").b(this);
    }

    @Override
    public void onMethodCall(o_2 call, i_2 result) {
        switch (call.a) {
            case "isSupported":
                result.success(Build.VERSION.SDK_INT >= 35);
                return;
            case "getContentSensitivity":
                result.success(controller.getContentSensitivity());
                return;
            case "setContentSensitivity":
                controller.setContentSensitivity((Integer) call.b);
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }
}
