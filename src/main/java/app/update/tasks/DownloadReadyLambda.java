/*
 * Runs one of two fixed steps, chosen by the constructor used. With id 0 it edits a b_2 session:
 * string sets under d_2 keys read through a(), a Long count under m_2.c and the last hashTag under
 * m_2.d. With id 1 it marks a status JSONObject as ready for a downloaded APK file. The fields
 * cache and file hold different types for each id, and invoke casts them to match, so a mismatched
 * argument fails with ClassCastException. A JSONException is passed on unwrapped through rethrow.
 */
package app.update.tasks;

import com.eltanix.gamify_ias.updater.UpdateDownloadService;

import updater.ApkCheckResult;
import app.update.tasks.m_2;
import f0.b_2;
import f0.d_2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadReadyLambda implements Function1 {
    /**
     * Selects the branch in invoke: 0 comes from the session constructor and 1 from the file
     * constructor.
     */
    public final int id;
    public final String hashTag;
    /**
     * Holds a String key name for id 0, compared with the a field of the d_2 returned by m_2.c,
     * and a File for id 1.
     */
    public final Object cache;
    /**
     * Holds, for id 0, the d_2 key whose set receives hashTag, and for id 1 an ApkCheckResult.
     */
    public final Object file;

    /**
     * pageCache is not stored; only the other three arguments are kept.
     */
    public DownloadReadyLambda(m_2 pageCache, String hashTag, String cache, d_2 file) {
        this.id = 0;
        this.hashTag = hashTag;
        this.cache = cache;
        this.file = file;
    }

    public DownloadReadyLambda(File file, String hashTag, ApkCheckResult downloadInfo) {
        this.id = 1;
        this.cache = file;
        this.hashTag = hashTag;
        this.file = downloadInfo;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (id) {
                case 0: {
                    b_2 session = (b_2) obj;
                    HashSet hashSet;
                    // When hashTag equals the value under m_2.d, the count under m_2.c is neither
                    // read nor changed.
                    if (((String) session.a().getOrDefault(m_2.d, "")).equals(this.hashTag)) {
                        // Same date as the last stored one: move it under this key if another key holds it.
                        d_2 findKey = m_2.c(session, this.hashTag);
                        // Only a non-null result whose name differs from cache triggers the m_2.d
                        // call and the set update; a null result or the same name leaves the
                        // session as it was.
                        if (findKey != null && !findKey.a.equals(this.cache)) {
                            m_2.d(session, this.hashTag);
                            // Copies the set before adding, so the set read from a() is not
                            // changed in place; a missing key starts from an empty set.
                            hashSet = new HashSet((Collection) session.a().getOrDefault((d_2) this.file, new HashSet()));
                            hashSet.add(this.hashTag);
                            session.f((d_2) this.file, hashSet);
                        }
                    } else {
                        long longValue = ((Long) session.a().getOrDefault(m_2.c, Long.valueOf(0))).longValue();
                        // Trimming runs only when the stored count is exactly 29. In that case
                        // longValue drops to 28 after trimming, and the final write below stores
                        // 29 again.
                        if (longValue + 1 == 30) {
                            // At the limit: drop the oldest stored date.
                            long longValue2 = ((Long) session.a().getOrDefault(m_2.c, Long.valueOf(0))).longValue();
                            String oldestKeyName = "";
                            Set oldestSet = new HashSet();
                            String oldest = null;
                            for (Map.Entry entry : session.a().entrySet()) {
                                if (entry.getValue() instanceof Set) {
                                    Set value = (Set) entry.getValue();
                                    for (String date : (Set<String>) value) {
                                        // Finds the smallest string across every set-valued entry
                                        // by String.compareTo; on ties the first one met wins,
                                        // together with its key name and set.
                                        if (oldest == null || oldest.compareTo(date) > 0) {
                                            oldestKeyName = ((d_2) entry.getKey()).a;
                                            oldestSet = value;
                                            oldest = date;
                                        }
                                    }
                                }
                            }
                            // Removes the chosen string from a copy and hands the copy to f under
                            // a new d_2 built from that key name.
                            HashSet remaining = new HashSet(oldestSet);
                            remaining.remove(oldest);
                            session.f(new d_2(oldestKeyName), remaining);
                            longValue = longValue2 - 1;
                            session.f(m_2.c, Long.valueOf(longValue));
                        }
                        hashSet = new HashSet((Collection) session.a().getOrDefault((d_2) this.file, new HashSet()));
                        hashSet.add(this.hashTag);
                        session.f((d_2) this.file, hashSet);
                        // Raises the count by one, for example from 5 to 6, and records hashTag
                        // under m_2.d, so a repeat call with the same hashTag takes the first
                        // branch.
                        session.f(m_2.c, Long.valueOf(longValue + 1));
                        session.f(m_2.d, this.hashTag);
                    }
                    return null;
                }
                default: {
                    File file = (File) this.cache;
                    String sha256 = this.hashTag;
                    ApkCheckResult downloadInfo = (ApkCheckResult) this.file;
                    JSONObject jsonObject = (JSONObject) obj;
                    boolean running = UpdateDownloadService.running;
                    // Writes a complete ready record: downloaded and total both equal the file
                    // length, and speed and eta are zeroed.
                    jsonObject.put("status", "ready");
                    jsonObject.put("apkPath", file.getAbsolutePath());
                    jsonObject.put("sha256Actual", sha256);
                    String versionName = downloadInfo.versionName;
                    // A null versionName is written as an empty string, so the key always gets a
                    // string value.
                    if (versionName == null) {
                        versionName = "";
                    }
                    jsonObject.put("apkVersionName", versionName);
                    jsonObject.put("apkVersionCode", downloadInfo.versionCode);
                    jsonObject.put("downloaded", file.length());
                    jsonObject.put("total", file.length());
                    jsonObject.put("speed", 0);
                    jsonObject.put("eta", 0);
                    // Clears error keys from earlier attempts; removing a key that is absent has
                    // no effect.
                    jsonObject.remove("error");
                    jsonObject.remove("errorCode");
                    jsonObject.remove("installError");
                    return Unit.INSTANCE;
                }
            }
        } catch (JSONException e) {
            // Because rethrow is declared to return RuntimeException, this can be a throw
            // statement, which satisfies the compiler's return check while the original
            // JSONException propagates.
            throw rethrow(e);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
