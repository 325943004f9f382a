/*
 * Runs the date lambdas directly against prefs, seeding values with f and reading them back
 * through a(). The tests check the stored date sets, the value under m_2.c and the date under
 * m_2.d.
 */
package app.update.tasks;

import static org.junit.Assert.*;

import f0.b_2;
import f0.d_2;
import java.util.Set;
import org.junit.Test;

public class DateCountLambdasTest {
    m_2 m = new m_2();
    b_2 prefs = new b_2();
    d_2 a = new d_2("a");
    d_2 k = new d_2("k");

    Object get(d_2 key) {
        return prefs.a().get(key);
    }

    @Test
    public void downloadReadyStoresAndCountsDate() {
        new DownloadReadyLambda(m, "2024-01-02", "k", k).invoke(prefs);
        assertEquals(Set.of("2024-01-02"), get(k));
        assertEquals(1L, get(m_2.c));
        assertEquals("2024-01-02", get(m_2.d));
    }

    @Test
    public void limitEvictsOldestAndRepeatedLastDateMoves() {
        prefs.f(a, Set.of("2024-01-05", "2024-01-03"));
        prefs.f(k, Set.of("2024-01-04"));
        prefs.f(m_2.c, 29L);
        // With 29 seeded under m_2.c, a new date evicts the oldest stored date (here the earlier
        // one under a), so the value stays 29.
        new DownloadReadyLambda(m, "2024-02-01", "k", k).invoke(prefs);
        assertEquals(Set.of("2024-01-05"), get(a));
        assertEquals(Set.of("2024-01-04", "2024-02-01"), get(k));
        assertEquals(29L, get(m_2.c));
        // Recording the same date under a moves it out of k; nothing new is added, so 29 holds.
        new DownloadReadyLambda(m, "2024-02-01", "a", a).invoke(prefs);
        assertEquals(Set.of("2024-01-05", "2024-02-01"), get(a));
        assertEquals(Set.of("2024-01-04"), get(k));
        assertEquals(29L, get(m_2.c));
    }

    @Test
    public void pruneKeepsTodayAndOtherSessionSteps() {
        String today = m_2.b(System.currentTimeMillis());
        prefs.f(a, Set.of(today, "2000-01-01"));
        prefs.f(k, Set.of("2000-01-01"));
        prefs.f(m_2.c, 3L);
        // Dates other than today are dropped. k, left empty, is removed, and m_2.c becomes 1 for
        // the one date left.
        new StatusUpdateLambda(m).invoke(prefs);
        assertEquals(Set.of(today), get(a));
        assertNull(get(k));
        assertEquals(1L, get(m_2.c));
        new PausedStatusLambda(m, today).invoke(prefs);
        assertEquals(today, get(m_2.d));
        assertEquals(Set.of(), get(a));
        new StatusUpdateLambda(m).invoke(prefs);
        assertNull(get(m_2.c));
        new ClearCountLambda(123L).invoke(prefs);
        assertEquals(123L, get(m_2.b));
    }
}
