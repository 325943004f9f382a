// Stand-in for the media library's bit reader: reads big-endian bit fields from a byte array, most
// significant bit first.
package parsing;

public final class BitReader {
    public final byte[] data;
    public final int limit;
    private int bitPosition;

    public BitReader(int limit, byte[] data) {
        this.limit = limit;
        this.data = data;
    }

    public int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
            value = (value << 1) | bit;
            bitPosition++;
        }
        return value;
    }

    public void skipBits(int count) {
        bitPosition += count;
    }

    public void skipBytes(int count) {
        bitPosition += count * 8;
    }

    /** The current byte; a part-read byte counts as the one being read. */
    public int getBytePosition() {
        return bitPosition >> 3;
    }

    public void setBitPosition(int position) {
        bitPosition = position;
    }

    public void readBytes(int count, byte[] target) {
        for (int i = 0; i < count; i++) target[i] = (byte) readBits(8);
    }
}
