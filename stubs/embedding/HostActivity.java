// Stand-in for the Flutter engine's host activity: the engine and its renderer are not here. It
// makes the messenger, a plain View under a fixed id in place of the Flutter view, the content
// sensitivity channel, and then lets the subclass configure its channels.
package embedding;

import a5.a_2;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import platform.SensitivityChannel;
import view.sensitivity.SensitivityController;

public class HostActivity extends Activity {
    public static final int FLUTTER_VIEW_ID = 0x7f0f0001;
    public a_2 messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new a_2();
        View flutterView = new View(this);
        flutterView.setId(FLUTTER_VIEW_ID);
        setContentView(flutterView);
        new SensitivityController(FLUTTER_VIEW_ID, this, new SensitivityChannel(messenger));
        configureFlutterEngine(messenger);
    }

    public void configureFlutterEngine(a_2 messenger) {
    }
}
