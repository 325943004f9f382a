/*
 * Tests AitParser on tables built byte by byte. Helpers wrap application entries into a table body
 * and decode it, and the tests check which entries survive, that another table id gives null, and
 * that another parser type reads an event message.
 */
package ait;

import static org.junit.Assert.*;

import decoder.MetadataInputBuffer;
import emsg.EventMessage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import metadata.MetadataBundle;
import org.junit.Test;

public class AitParserTest {
    /**
     * Concatenates parts: strings as their default-charset bytes, byte arrays as they are, and
     * each Integer as one byte, so values above 255 keep only their low eight bits.
     */
    static byte[] b(Object... ps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : ps) {
            if (p instanceof String) out.writeBytes(((String) p).getBytes());
            else if (p instanceof byte[]) out.writeBytes((byte[]) p);
            else out.write((Integer) p);
        }
        return out.toByteArray();
    }

    static byte[] app(int control, byte[] d) {
        // One entry is six zero bytes, the control code, 0xF0 and a one-byte length, followed by
        // the descriptor data.
        return b(new byte[6], control, 0xF0, d.length, d);
    }

    static MetadataBundle table(int id, byte[]... apps) {
        // The entries sit between a fixed prefix and four trailing bytes, and the whole body is
        // led by the table id, 0xF0 and its one-byte length.
        byte[] body = b(new byte[5], 0, 1, 0xAA, 0, 0, b((Object[]) apps), new byte[4]);
        return new AitParser(0).decode(new MetadataInputBuffer(), ByteBuffer.wrap(b(id, 0xF0, body.length, body)));
    }

    static final byte[] GOOD = app(1, b(2, 28, 0, 3, 0, 9, "http://a/", 1, 2, "xy", 9, "http://b/", 0, 21, 8, "app.html", 5, 1, 0));
    static final byte[] NO_PATH = app(2, b(2, 12, 0, 3, 0, 9, "http://c/", 0));

    @Test
    public void applicationTableDecodesToEntries() {
        MetadataBundle bundle = table(116, GOOD, NO_PATH);
        assertEquals(1, bundle.entries.length);
        assertEquals("Ait(controlCode=1,url=http://b/app.html)", bundle.entries[0].toString());
    }

    @Test
    public void otherTableOrNoUsableEntryGivesNull() {
        assertNull(table(117, GOOD));
        assertNull(table(116, NO_PATH, app(1, b(21, 1, "p", 2, 5, 0, 1, 0, 1, "h"))));
    }

    @Test
    public void otherTypeDecodesEventMessage() {
        // Two null-terminated strings, then two big-endian longs read back as duration and id,
        // then the remaining bytes as message data.
        byte[] data = b("urn:x", 0, "v", 0, ByteBuffer.allocate(16).putLong(5000).putLong(7).array(), 1, 2);
        MetadataBundle bundle = new AitParser(1).decode(new MetadataInputBuffer(), ByteBuffer.wrap(data));
        EventMessage message = (EventMessage) bundle.entries[0];
        assertEquals("urn:x", message.schemeIdUri);
        assertEquals("v", message.value);
        assertEquals(5000, message.durationMs);
        assertEquals(7, message.id);
        assertArrayEquals(new byte[] {1, 2}, message.messageData);
    }
}
