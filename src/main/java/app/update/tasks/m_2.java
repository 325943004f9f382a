package app.update.tasks;

import f0.b_2;
import f0.d_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Date-count store on a preferences session: each set-valued key holds dates ("yyyy-MM-dd", UTC),
 * c counts the stored dates, d is the last date stored and b a global time.
 */
public final class m_2 {
    public static final d_2 b = new d_2("global_time");
    public static final d_2 c = new d_2("date_count");
    public static final d_2 d = new d_2("last_date");

    public static String b(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The key whose set holds date, or null. */
    public static d_2 c(b_2 session, String date) {
        for (Map.Entry<d_2, Object> entry : session.a().entrySet()) {
            if (entry.getValue() instanceof Set && ((Set<?>) entry.getValue()).contains(date)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Removes date from the set that holds it; the stored set is copied, as it may be unmodifiable. */
    public static void d(b_2 session, String date) {
        d_2 key = c(session, date);
        if (key == null) return;
        Set<Object> remaining = new HashSet<>((Set<?>) session.a().get(key));
        remaining.remove(date);
        session.f(key, remaining);
    }
}
