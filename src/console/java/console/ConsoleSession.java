/*
 * Runs one JUnit test under Robolectric that builds MainActivity, then reads standard input line
 * by line and turns each line into a messenger call, an event-channel listen or a timed wait. Each
 * call's returned object waits in pending until its replied flag is set, and then it is printed.
 * settle interleaves the main looper, the ServiceHost's service starts and stops, and the
 * activity's picture-in-picture callback. Messages the app sends back are printed through the
 * messenger's listener as they arrive.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.eltanix.gamify_ias.MainActivity;
import com.eltanix.gamify_ias.updater.UpdateDownloadServiceTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x7.i_2;

/** The console's session inside Robolectric (not named as a test, so test runs leave it out). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.eltanix.gamify_ias.updater.ApkParserShadow.class)
public class ConsoleSession {
    /**
     * Starts and destroys the services that the activity and the messenger calls request; settle
     * pumps it on every pass.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Each entry is {"channel method" label, object returned by call}, and it is removed once
     * printed.
     */
    private final List<Object[]> pending = new ArrayList<>();
    private MainActivity activity;
    /**
     * The picture-in-picture mode last reported to the activity; it starts false, matching a
     * freshly built activity.
     */
    private boolean inPip;

    @Test
    public void run() throws Exception {
        // The console's device, like most phones, has picture-in-picture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // It is on Wi-Fi: an unmetered network that reaches the internet.
        UpdateDownloadServiceTest.network(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // setup() drives the activity through create, start and resume, so the messenger exists
        // before the listener is attached.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.messenger.listener = (channel, method, arguments) ->
                print("<- " + channel + " " + method + " " + JSONObject.wrap(arguments));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 3 keeps JSON arguments that contain spaces whole in words[2]; for
            // example, 'ch m {"a": 1}' gives ["ch", "m", "{"a": 1}"].
            String[] words = line.trim().split("\\s+", 3);
            // A blank line trims to "", which splits to [""], so it is skipped like a "#" comment.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("wait") && words.length > 1) {
                settle(Long.parseLong(words[1]));
            } else if (words[0].equals("listen") && words.length > 1) {
                print(activity.messenger.listen(words[1]) ? "listening to " + words[1] : "no event channel " + words[1]);
            } else if (words.length > 1) {
                // Malformed JSON throws out of run, which fails the test, and Console then exits
                // with 1.
                Object arguments = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
                pending.add(new Object[] {words[0] + " " + words[1], activity.messenger.call(words[0], words[1], arguments)});
            } else {
                print("? <channel> <method> [json] | listen <channel> | wait <ms>");
            }
            // Running one pass after every line lets work that is due at once happen, and lets
            // replies print before the next command.
            settle(0);
        }
        // One last pass after end of input, for work queued by the final command.
        settle(0);
    }

    /** Lets the main looper, the services and background threads run for about ms. */
    private void settle(long ms) throws Exception {
        // With ms 0, end is already reached, but the do-while still runs exactly one pass.
        long end = System.currentTimeMillis() + ms;
        do {
            // With ms > 0, each pass advances the looper clock 20 ms; with 0, it only runs tasks
            // that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms > 0 ? 20 : 0));
            host.pump();
            // Robolectric does not call onPictureInPictureModeChanged itself, so each pass
            // compares the current mode with the last one reported.
            if (activity.isInPictureInPictureMode() != inPip) {
                // As the system does, the activity is told when its picture-in-picture mode changes.
                inPip = !inPip;
                activity.onPictureInPictureModeChanged(inPip, activity.getResources().getConfiguration());
            }
            // An iterator is used so that finished calls can be removed during the loop.
            for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
                Object[] call = it.next();
                if (((i_2) call[1]).replied) {
                    print(call[0] + ": " + call[1]);
                    it.remove();
                }
            }
            // The real sleep gives background threads time too; "wait 100" makes about five
            // passes, each advancing the looper 20 ms.
            if (ms > 0) Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Synchronized so that callers on different threads each print whole lines.
     */
    private static synchronized void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /**
     * Recursively turns org.json values into Maps and Lists; {"a":[1,null]} becomes a Map whose
     * "a" maps to a List of 1 and null.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        // JSONObject.NULL becomes a Java null; numbers, strings and booleans pass through
        // unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
