// Stand-in for the media library's metadata input buffer (its data reaches decode as a ByteBuffer).
package decoder;

public class MetadataInputBuffer {
}
