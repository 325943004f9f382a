/*
 * Checks that Encoding equals and hashes by name alone, never equals a bare string, prints as
 * Encoding{name="…"}, and rejects a null name with "name is null".
 */
package encoding;

import static org.junit.Assert.*;

import org.junit.Test;

public class EncodingTest {
    @Test
    public void equalByNameWithHashAndText() {
        Encoding utf8 = new Encoding("utf-8");
        assertEquals(utf8, new Encoding("utf-8"));
        assertEquals(utf8.hashCode(), new Encoding("utf-8").hashCode());
        assertNotEquals(utf8, new Encoding("ascii"));
        assertNotEquals(utf8, "utf-8");
        assertEquals("Encoding{name=\"utf-8\"}", utf8.toString());
        assertEquals("name is null", assertThrows(NullPointerException.class, () -> new Encoding(null)).getMessage());
    }
}
