/*
 * Tests the content-sensitivity handler by playing the Dart side on the "flutter/sensitivecontent"
 * channel through the activity's messenger. Each test reads the replies that come back on the
 * result object, and the first test watches the view's invalidation flag through Robolectric's
 * shadow.
 */
package view.sensitivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.View;
import com.eltanix.gamify_ias.MainActivity;
import embedding.HostActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import x7.i_2;

@RunWith(RobolectricTestRunner.class)
public class SensitivityControllerTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity and
     * messenger.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    i_2 call(String method, Object args) {
        return activity.messenger.call("flutter/sensitivecontent", method, args);
    }

    @Test
    public void setThenGetOnFlutterView() {
        // A true answer needs SDK_INT of at least 35, since the channel answers isSupported with
        // that check.
        assertEquals(true, call("isSupported", null).value);
        View view = activity.findViewById(HostActivity.FLUTTER_VIEW_ID);
        // Clearing the flag here means only the set call below can mark the view as invalidated.
        shadowOf(view).clearWasInvalidated();
        call("setContentSensitivity", View.CONTENT_SENSITIVITY_SENSITIVE);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, call("getContentSensitivity", null).value);
        assertTrue(shadowOf(view).wasInvalidated());
        shadowOf(view).clearWasInvalidated();
        // Setting the same value a second time is expected to leave the view un-invalidated.
        call("setContentSensitivity", View.CONTENT_SENSITIVITY_SENSITIVE);
        assertFalse(shadowOf(view).wasInvalidated());
    }

    @Test
    public void missingViewAnswersErrorAndBelowApi35OnlyWarns() {
        // The new content view has no FLUTTER_VIEW_ID, so the lookup of the view by that id finds
        // nothing.
        activity.setContentView(new View(activity));
        assertEquals("error", call("getContentSensitivity", null).errorCode);
        assertEquals("error", call("setContentSensitivity", 1).errorCode);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        assertEquals(false, call("isSupported", null).value);
        assertNull(call("setContentSensitivity", 1).errorCode);
        assertEquals(View.CONTENT_SENSITIVITY_NOT_SENSITIVE, call("getContentSensitivity", null).value);
        // The test expects exactly one entry under this tag across every call in the test.
        assertEquals(1, ShadowLog.getLogsForTag("SensitivityController").size());
    }
}
