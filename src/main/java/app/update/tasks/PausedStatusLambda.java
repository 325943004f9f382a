/*
 * Applies one edit chosen by id. Id 0 sets the m_2.d slot of a b_2 session to key, and every other
 * id writes key into a JSONObject as the update target, the pause reason, the status or the
 * install error. JSON cases return Unit, and the session case returns null. A JSONException is
 * passed on unchecked through rethrow.
 */
package app.update.tasks;

import androidx.core.app.NotificationCompat;

import com.eltanix.gamify_ias.updater.PackageReplacedReceiver;
import com.eltanix.gamify_ias.updater.UpdateDownloadService;

import app.update.tasks.m_2;
import f0.b_2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class PausedStatusLambda implements Function1 {
    public final int id;

    public final String key;

    /**
     * pageCache is ignored; this form always selects the session case.
     */
    public PausedStatusLambda(m_2 pageCache, String key) {
        this.id = 0;
        this.key = key;
    }

    /**
     * Passing 0 here routes to the session case, so the argument to invoke must then be a b_2.
     */
    public PausedStatusLambda(String key, int i) {
        this.id = i;
        this.key = key;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (id) {
                case 0: {
                    b_2 session = (b_2) obj;
                    // Hands key to f under m_2.d first, and only then calls m_2.d(session, key).
                    session.f(m_2.d, this.key);
                    m_2.d(session, this.key);
                    return null;
                }
                case 1: {
                    JSONObject jsonObject = (JSONObject) obj;
                    int state = PackageReplacedReceiver.TYPE;
                    jsonObject.put("justUpdatedTo", this.key);
                    return Unit.INSTANCE;
                }
                case 2: {
                    JSONObject jsonObject = (JSONObject) obj;
                    boolean running = UpdateDownloadService.running;
                    // NotificationCompat.CATEGORY_STATUS is the string "status", so this sets the
                    // same key that the other files write as the literal "status".
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, "paused");
                    jsonObject.put("pausedBy", this.key);
                    jsonObject.put("speed", 0);
                    jsonObject.put("eta", 0);
                    return Unit.INSTANCE;
                }
                case 3: {
                    JSONObject jsonObject = (JSONObject) obj;
                    boolean running = UpdateDownloadService.running;
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, this.key);
                    // Only the "downloading" status clears error, errorCode and pausedBy; any
                    // other status leaves them in place.
                    if (this.key.equals("downloading")) {
                        jsonObject.remove("error");
                        jsonObject.remove("errorCode");
                        jsonObject.remove("pausedBy");
                    }
                    return Unit.INSTANCE;
                }
                // Any id outside 0 to 3 lands here, marking the download ready with key recorded
                // as installError.
                default: {
                    JSONObject jsonObject = (JSONObject) obj;
                    jsonObject.put(NotificationCompat.CATEGORY_STATUS, "ready");
                    jsonObject.put("installError", this.key);
                    return Unit.INSTANCE;
                }
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
