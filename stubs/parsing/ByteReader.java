// Stand-in for the media library's byte reader over an array up to a limit.
package parsing;

import java.nio.charset.StandardCharsets;

public final class ByteReader {
    public static final byte[] EMPTY = new byte[0];
    public final byte[] data;
    public final int limit;
    public int position;

    public ByteReader(int limit, byte[] data) {
        this.limit = limit;
        this.data = data;
    }

    /** The bytes up to the next zero, which is skipped; null at the limit. */
    public String readNullTerminatedString() {
        if (position >= limit) return null;
        int end = position;
        while (end < limit && data[end] != 0) end++;
        String text = new String(data, position, end - position, StandardCharsets.UTF_8);
        position = end < limit ? end + 1 : end;
        return text;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | (data[position++] & 0xFF);
        return value;
    }
}
