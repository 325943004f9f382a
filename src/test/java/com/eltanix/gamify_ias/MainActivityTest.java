/*
 * Robolectric checks on how MainActivity wires itself up. They cover the method channels and the
 * updater event stream it registers on its messenger, and the system channel turning FLAG_SECURE
 * on and off. They also check that destroying the activity removes its update listener from the
 * static UpdateStateStore listener set.
 */
package com.eltanix.gamify_ias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.updater.UpdateStateStore;
import callbacks.StateListener;

import x7.i_2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersChannelsAndSystemEnableSetsFlagSecure() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String channel : new String[] {"gamify/pip", "gamify/updater", "gamify/audio", "gamify/system", "flutter/sensitivecontent"}) {
            assertTrue(channel, activity.messenger.methodHandlers.containsKey(channel));
        }
        assertTrue(activity.messenger.streamHandlers.containsKey("gamify/updater/events"));

        // enable must reply TRUE and leave FLAG_SECURE set. The flag is tested with a bitwise AND,
        // so other window flags do not affect the check.
        i_2 result = activity.messenger.call("gamify/system", "enable", null);
        assertEquals(Boolean.TRUE, result.value);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(Boolean.TRUE, activity.messenger.call("gamify/system", "disable", null).value);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // A method the system channel does not know replies not-implemented rather than throwing.
        assertTrue(activity.messenger.call("gamify/system", "other", null).notImplemented);
    }

    @Test
    public void destroyedActivityLeavesTheUpdaterListeners() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StateListener listener = controller.get().intentListener.updateListener;
        // UpdateStateStore.listeners is static, so the activity's listener is checked on both
        // sides of destroy: present after setup and gone afterwards.
        assertTrue(UpdateStateStore.listeners.contains(listener));
        controller.destroy();
        assertFalse(UpdateStateStore.listeners.contains(listener));
    }
}
