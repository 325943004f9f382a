// Stand-in for the media library's metadata decoder base class: subclasses decode one buffer.
package common;

import decoder.MetadataInputBuffer;

import java.nio.ByteBuffer;

import metadata.MetadataBundle;

public abstract class BufferDecoder {
    public BufferDecoder(int flags) {
    }

    public abstract MetadataBundle decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer);
}
