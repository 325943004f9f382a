/*
 * Robolectric tests for MainActivity's "gamify/pip" channel. Each test calls the channel through
 * the messenger and reads the picture-in-picture params last applied through the Params shadow.
 * What the activity sent back is read from messenger.sent. applied() flattens those params into
 * "ratio autoEnter title:icon…", so one string comparison covers the aspect ratio, auto-enter and
 * the remote actions in order. PiP counts as unsupported until supported() turns on the package
 * manager's system feature.
 */
package com.eltanix.gamify_ias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;

import com.eltanix.lms.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureInPictureTest.Params.class)
public class PictureInPictureTest {
    /** Keeps the params last applied to the activity. */
    @Implements(Activity.class)
    public static class Params extends ShadowActivity {
        /**
         * Static, so it is shared by every activity in the run. The tests read it only after a
         * configure call has set it.
         */
        static PictureInPictureParams last;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            last = params;
        }
    }

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final List<Object[]> sent = activity.messenger.sent;
    /**
     * In every expected string the leave-call action comes last, after the optional mic action.
     */
    private static final String LEAVE = " Leave call:" + R.drawable.ic_pip_call_end;

    private Object call(String method, Object args) {
        return activity.messenger.call("gamify/pip", method, args).value;
    }

    private void supported() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    }

    private static String applied() {
        String s = Params.last.getAspectRatio() + " " + Params.last.isAutoEnterEnabled();
        for (RemoteAction a : Params.last.getActions()) s += " " + a.getTitle() + ":" + a.getIcon().getResId();
        return s;
    }

    /**
     * A negative index counts from the end, so sent(-1) is the latest message.
     */
    private String sent(int i) {
        return Arrays.toString(sent.get(i < 0 ? sent.size() + i : i));
    }

    /**
     * Idling the main looper for 400 ms lets any delayed follow-up to leaving PiP run, so the
     * caller can see whether a second message arrives.
     */
    private void leave() {
        activity.onPictureInPictureModeChanged(false, new Configuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void supportedConfigureEnterClose() {
        assertEquals(false, call("supported", null));
        supported();
        assertEquals(true, call("supported", null));
        assertNull(call("configure", Map.of("enabled", true, "landscape", true, "micOn", true, "micAllowed", false)));
        // landscape gives a 16/9 ratio, enabled turns on auto-enter, and micOn makes the mic
        // action read Mute with the mic icon.
        assertEquals("16/9 true Mute:" + R.drawable.ic_pip_mic + LEAVE, applied());
        assertEquals(true, call("enter", null));
        assertTrue(activity.isInPictureInPictureMode());
        assertNull(call("close", null));
        // close is confirmed by the task having moved to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.messenger.call("gamify/pip", "x", null).notImplemented);
    }

    @Test
    public void configureDefaultsMicActionAndDisabledEnter() {
        supported();
        call("configure", Map.of());
        // An empty map gives the defaults: a 3/4 ratio, no auto-enter, and a mic action reading
        // Unmute with the mic-off icon.
        assertEquals("3/4 false Unmute:" + R.drawable.ic_pip_mic_off + LEAVE, applied());
        // enter replies false and stays out of PiP when configure left it disabled, even though
        // the feature is supported.
        assertEquals(false, call("enter", null));
        assertFalse(activity.isInPictureInPictureMode());
        call("configure", Map.of("micAllowed", false));
        // micAllowed false drops the mic action, leaving only leave-call.
        assertEquals("3/4 false" + LEAVE, applied());
    }

    @Test
    public void modeChangesAndFollowUpReportOnlyAClosedWindow() {
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("[gamify/pip, changed, {inPip=true, dismissed=false}]", sent(0));
        // Resumed and focused after leaving PiP counts as expanded. Only the inPip=false message
        // follows, which is why the size is still 2.
        controller.windowFocusChanged(true); // expanded: resumed and focused
        leave();
        assertEquals("[gamify/pip, changed, {inPip=false, dismissed=false}]", sent(-1));
        assertEquals(2, sent.size());
        // Losing focus, then pausing and stopping, marks the window closed. After leaving, index 2
        // holds the plain inPip=false and index 3 the follow-up with dismissed=true.
        controller.windowFocusChanged(false).pause().stop(); // closed
        leave();
        assertEquals("[gamify/pip, changed, {inPip=false, dismissed=true}]", sent(3));
    }

    @Test
    public void remoteActionsReachDart() throws Exception {
        supported();
        call("configure", Map.of());
        // Each action's PendingIntent is sent in order. Idling delivers the broadcasts, which
        // reach Dart as mic then leave.
        for (RemoteAction a : Params.last.getActions()) a.getActionIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[gamify/pip, action, mic]", sent(0));
        assertEquals("[gamify/pip, action, leave]", sent(1));
    }

    @Test
    public void userLeaveHintEntersOnlyBelowApi31() {
        supported();
        call("configure", Map.of("enabled", true));
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        // At the current SDK level the leave hint did not enter PiP. SDK_INT is forced to 30 only
        // around the second hint and reset in finally, so the change cannot leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            controller.userLeaving();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(activity.isInPictureInPictureMode());
    }
}
