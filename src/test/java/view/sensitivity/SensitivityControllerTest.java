package view.sensitivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import com.eltanix.gamify_ias.MainActivity;
import embedding.HostActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import x7.i_2;

@RunWith(RobolectricTestRunner.class)
public class SensitivityControllerTest {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    i_2 call(String method, Object args) {
        return activity.messenger.call("flutter/sensitivecontent", method, args);
    }

    @Test
    public void setThenGetOnFlutterView() {
        assertEquals(true, call("isSupported", null).value);
        View view = activity.findViewById(HostActivity.FLUTTER_VIEW_ID);
        shadowOf(view).clearWasInvalidated();
        call("setContentSensitivity", View.CONTENT_SENSITIVITY_SENSITIVE);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, call("getContentSensitivity", null).value);
        assertTrue(shadowOf(view).wasInvalidated());
        shadowOf(view).clearWasInvalidated();
        assertTrue(call("setContentSensitivity", View.CONTENT_SENSITIVITY_SENSITIVE).replied);
        assertFalse(shadowOf(view).wasInvalidated());
    }

    @Test
    public void missingViewAnswersError() {
        activity.setContentView(new View(activity));
        assertEquals("error", call("getContentSensitivity", null).errorCode);
        assertEquals("error", call("setContentSensitivity", 1).errorCode);
    }
}
