/*
 * Runs through invoke a step picked once at construction. Id 0 walks every set-valued entry of the
 * b_2 session and either drops it or shrinks it to the one string m_2.b gives for the current
 * time, then records the survivor count under m_2.c or removes that slot. The remaining ids act on
 * their single argument alone and keep no state between calls. JSON edits change the passed object
 * in place. A JSONException escapes unwrapped through rethrow.
 */
package app.update.tasks;

import androidx.core.app.NotificationCompat;

import com.eltanix.gamify_ias.updater.UpdateDownloadService;

import app.update.tasks.m_2;
import f0.b_2;
import f0.d_2;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each id selects one fixed step: 0 prunes the session store, 1 narrows a value to CoroutineDispatcher, 2 and 3
 * format a byte, and the rest rewrite the status JSON.
 */
public final class StatusUpdateLambda implements Function1 {
    public final int id;

    /**
     * pageCache is not kept; this form behaves the same as new StatusUpdateLambda(0).
     */
    public StatusUpdateLambda(m_2 pageCache) {
        this.id = 0;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (id) {
                case 0: {
                    b_2 session = (b_2) obj;
                    d_2 slot = m_2.c;
                    long count = 0;
                    // Entries whose values are not sets are skipped. Each set either goes to
                    // session.d when it lacks the time string, or is replaced by an unmodifiable
                    // one-element set holding that string.
                    for (Map.Entry entry : session.a().entrySet()) {
                        if (entry.getValue() instanceof Set) {
                            d_2 pageKey = (d_2) entry.getKey();
                            Set set = (Set) entry.getValue();
                            // The time string is recomputed from the clock for each entry.
                            String format = m_2.b(System.currentTimeMillis());
                            if (!set.contains(format)) {
                                session.d(pageKey);
                            } else {
                                session.f(pageKey, Collections.unmodifiableSet(new HashSet(Arrays.asList(format))));
                                count++;
                            }
                        }
                    }
                    // For example, three set entries of which two hold the string give count 2,
                    // which is written under m_2.c. When none hold it, m_2.c goes to d instead of
                    // storing 0.
                    if (count == 0) {
                        session.d(slot);
                    } else {
                        session.f(slot, Long.valueOf(count));
                    }
                    return null;
                }
                case 1: {
                    // Anything that is not a CoroutineDispatcher yields null. A value that is not an Element fails the
                    // cast.
                    Object element = (CoroutineContext.Element) obj;
                    if (element instanceof CoroutineDispatcher) {
                        element = (CoroutineDispatcher) element;
                    } else {
                        element = (CoroutineDispatcher) null;
                    }
                    return element;
                }
                case 2: {
                    Byte b = (Byte) obj;
                    // Unboxing makes a null argument throw NullPointerException before any
                    // formatting happens.
                    b.byteValue();
                    // %02x prints two lowercase hex digits and treats a negative byte as unsigned,
                    // so 10 gives "0a" and -1 gives "ff".
                    return String.format("%02x", new Object[]{b});
                }
                case 3: {
                    Byte b = (Byte) obj;
                    b.byteValue();
                    return String.format("%02x", new Object[]{b});
                }
                case 4: {
                    // Marks an interruption pause but leaves speed and eta as they were; case 9
                    // zeroes them as well.
                    JSONObject jsonObject = (JSONObject) obj;
                    boolean running = UpdateDownloadService.running;
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, "paused");
                    jsonObject.put("pausedBy", "interrupted");
                    return Unit.INSTANCE;
                }
                case 5: {
                    JSONObject jsonObject = (JSONObject) obj;
                    boolean running = UpdateDownloadService.running;
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, "paused");
                    jsonObject.put("pausedBy", "interrupted");
                    return Unit.INSTANCE;
                }
                case 6:
                    // Leaves the status unchanged.
                    return Unit.INSTANCE;
                case 7: {
                    JSONObject jsonObject = (JSONObject) obj;
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, "paused");
                    jsonObject.put("pausedBy", "user");
                    return Unit.INSTANCE;
                }
                case 8: {
                    JSONObject jsonObject = (JSONObject) obj;
                    // Clears only the error fields and leaves the status untouched.
                    jsonObject.remove("error");
                    jsonObject.remove("errorCode");
                    return Unit.INSTANCE;
                }
                case 9: {
                    JSONObject jsonObject = (JSONObject) obj;
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, "paused");
                    jsonObject.put("pausedBy", "interrupted");
                    // Zeroes speed and eta together with the pause, so no stale rate or time
                    // remaining is left.
                    jsonObject.put("speed", 0);
                    jsonObject.put("eta", 0);
                    return Unit.INSTANCE;
                }
                case 10: {
                    JSONObject jsonObject = (JSONObject) obj;
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, "ready");
                    return Unit.INSTANCE;
                }
                // Any id above 10, or a negative one, lands here: it sets the installing status
                // and clears earlier install errors.
                default: {
                    JSONObject jsonObject = (JSONObject) obj;
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, "installing");
                    jsonObject.remove("installError");
                    jsonObject.remove("installErrorCode");
                    return Unit.INSTANCE;
                }
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * i picks the case in invoke. 0 expects a b_2 session, the others a JSONObject or their own
     * argument type.
     */
    public StatusUpdateLambda(int i) {
        this.id = i;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
