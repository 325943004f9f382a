/*
 * Decodes a metadata buffer in one of two layouts chosen by the constructor's type. Type 0 walks
 * an application section whose next byte must be 116. It collects an AitEntry for each application
 * that has both a protocol-3 base URL from a tag 2 descriptor and a path from a tag 21 descriptor.
 * Any other type reads the whole buffer as a single event message through readSegment. Results
 * come back as a MetadataBundle, or as null when the section is skipped or yields no complete
 * entry.
 */
package ait;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import common.BufferDecoder;

import decoder.MetadataInputBuffer;

import emsg.EventMessage;

import metadata.MetadataBundle;
import metadata.MetadataItem;

import parsing.BitReader;
import parsing.ByteReader;

public final class AitParser extends BufferDecoder {
    public final int type;

    public AitParser(int type) {
        super(0);
        this.type = type;
    }

    /**
     * Reads an event message laid out as scheme and value strings, each null-terminated, then
     * duration and id as longs, and takes every remaining byte up to the reader's limit as the
     * message data. The getClass() calls throw NullPointerException if either string comes back
     * null.
     */
    public static EventMessage readSegment(ByteReader reader) {
        String scheme = reader.readNullTerminatedString();
        scheme.getClass();
        String value = reader.readNullTerminatedString();
        value.getClass();
        long duration = reader.readLong();
        long id = reader.readLong();
        byte[] messageData = Arrays.copyOfRange(reader.data, reader.position, reader.limit);
        return new EventMessage(scheme, value, duration, id, messageData);
    }

    @Override
    public final MetadataBundle decode(MetadataInputBuffer inputBuffer, ByteBuffer byteBuffer) {
        // Type 0 parses an application section; every other type treats the buffer as one event
        // message.
        switch (this.type) {
            case 0:
                // Only tables with id 116 are parsed
                if (byteBuffer.get() != 116) {
                    return null;
                }
                byte[] array = byteBuffer.array();
                int limit = byteBuffer.limit();
                // The bit reader covers the backing array only up to the buffer's limit, so bytes
                // past the limit are never read.
                BitReader bits = new BitReader(limit, array);
                bits.skipBits(12);
                // The 12-bit section length counts from the current byte position; subtracting 4
                // stops the entry loop before the 4 trailing bytes. For example, a length of 100
                // read at byte position 3 gives a sectionEnd of 99.
                int sectionEnd = bits.readBits(12) + bits.getBytePosition() - 4;
                bits.skipBits(44);
                // The common descriptor loop is skipped whole using its 12-bit length, so none of
                // its descriptors are read.
                int commonDescriptorsLength = bits.readBits(12);
                bits.skipBytes(commonDescriptorsLength);
                bits.skipBits(16);
                ArrayList arrayList = new ArrayList();
                // Each pass reads one application: it skips 48 bits, takes the 8-bit control code,
                // then reads a 12-bit length that bounds that application's descriptor loop.
                while (bits.getBytePosition() < sectionEnd) {
                    bits.skipBits(48);
                    int controlCode = bits.readBits(8);
                    bits.skipBits(4);
                    int descriptorsEnd = bits.readBits(12) + bits.getBytePosition();
                    String baseUrl = null;
                    String urlPath = null;
                    // Only tag 2 and tag 21 descriptors are read; every other tag is passed over
                    // by jumping to its end.
                    while (bits.getBytePosition() < descriptorsEnd) {
                        int descriptorTag = bits.readBits(8);
                        int descriptorLength = bits.readBits(8);
                        int descriptorEnd = bits.getBytePosition() + descriptorLength;
                        if (descriptorTag == 2) {
                            int protocolId = bits.readBits(16);
                            bits.skipBits(8);
                            if (protocolId == 3) {
                                // Each URL entry in the descriptor overwrites baseUrl, so the last
                                // one read wins.
                                while (bits.getBytePosition() < descriptorEnd) {
                                    int urlLength = bits.readBits(8);
                                    Charset charset = StandardCharsets.US_ASCII;
                                    byte[] urlBytes = new byte[urlLength];
                                    bits.readBytes(urlLength, urlBytes);
                                    baseUrl = new String(urlBytes, charset);
                                    // Extension entries each carry a one-byte length prefix and
                                    // are skipped unread.
                                    int extensionCount = bits.readBits(8);
                                    for (int index = 0; index < extensionCount; index++) {
                                        bits.skipBytes(bits.readBits(8));
                                    }
                                }
                            }
                        } else if (descriptorTag == 21) {
                            // The whole body of a tag 21 descriptor is taken as the URL path and
                            // decoded as US-ASCII.
                            Charset charset2 = StandardCharsets.US_ASCII;
                            byte[] pathBytes = new byte[descriptorLength];
                            bits.readBytes(descriptorLength, pathBytes);
                            urlPath = new String(pathBytes, charset2);
                        }
                        // Jumping to descriptorEnd keeps the reader aligned even when a descriptor
                        // was only partly read.
                        bits.setBitPosition(descriptorEnd * 8);
                    }
                    bits.setBitPosition(descriptorsEnd * 8);
                    // An entry is added only when both parts were found; its URL is the base with
                    // the path appended, so base "a/" and path "b" give "a/b".
                    if (baseUrl != null && urlPath != null) {
                        arrayList.add(new AitEntry(controlCode, baseUrl.concat(urlPath)));
                    }
                }
                // A section with no complete entries returns null rather than an empty bundle.
                if (arrayList.isEmpty()) {
                    return null;
                }
                return new MetadataBundle(arrayList);
            default:
                Object obj = ByteReader.EMPTY;
                byte[] array2 = byteBuffer.array();
                int limit2 = byteBuffer.limit();
                // The whole buffer becomes a single-item bundle holding the decoded event message.
                return new MetadataBundle(new MetadataItem[]{readSegment(new ByteReader(limit2, array2))});
        }
    }
}
